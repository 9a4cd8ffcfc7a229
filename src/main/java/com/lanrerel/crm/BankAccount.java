package com.lanrerel.crm;

import com.lanrerel.util.I18n;
import com.lanrerel.util.Strings;

import java.io.Serializable;
import java.util.Locale;

/**
 * Definition of a bank account with all the numbers and codes which are
 * necessary to access it.
 */
public final class BankAccount implements Serializable
{
    private static final long serialVersionUID = -527421383080359971L;

    private final String ownerName;
    private final String countryCode;
    private final String bankCode;
    private final String accountNumber;
    private final String iban;
    private final String bic;

    /**
     * Constructor for a bank-account knowing the 2-digit country-code, bank-id
     * and account-number.
     * 
     * @param ownerName
     *            the name of the account-owner
     * @param countryCode
     *            the 2-digit ISO-country-code of the country where the account
     *            belongs to
     * @param bankCode
     *            the ID of the bank where the account belongs to (e.g. BLZ in
     *            Germany)
     * @param accountNumber
     *            the account-number inside of the bank (e.g. "Kontonummer" in
     *            Germany)
     */
    public BankAccount(String ownerName, String countryCode, String bankCode,
	    String accountNumber)
    {
	this(ownerName, countryCode, bankCode, accountNumber, null, null);
    }
    
    public BankAccount(BankAccount ba)
    {
	this(ba.ownerName, ba.countryCode, ba.bankCode, ba.accountNumber,
		ba.iban, ba.bic);
    }

    /**
     * Constructor for a bank-account knowing all possible information.
     * 
     * @param ownerName
     *            the name of the account-owner (can be <CODE>null</CODE>)
     * @param countryCode
     *            the 2-digit ISO-country-code of the country where the account
     *            belongs to (can be <CODE>null</CODE>, then the country of
     *            the default locale is used)
     * @param bankCode
     *            the ID of the bank where the account belongs to (e.g. BLZ in
     *            Germany, can be <CODE>null</CODE>)
     * @param accountNumber
     *            the account-number inside of the bank (e.g. "Kontonummer" in
     *            Germany, can be <CODE>null</CODE>)
     * @param iban
     *            the IBAN of the account
     * @param bic
     *            the BIC of the account
     */
    public BankAccount(String ownerName, String countryCode, String bankCode,
	    String accountNumber, String iban, String bic)
    {
	if (countryCode != null)
	{
	    countryCode = countryCode.toUpperCase();
	    if (!I18n.isISOCountry(countryCode))
	    {
		throw new IllegalArgumentException(
		        "not a valid country-code: " + countryCode);
	    }
	}
	else
	    countryCode = Locale.getDefault().getCountry();
	this.ownerName = ownerName;
	this.countryCode = countryCode;
	this.bankCode = bankCode;
	this.accountNumber = accountNumber;
	this.iban = iban;
	this.bic = bic;
    }

    /**
     * Constructor for a bank-account knowing only the IBAN and BIC.
     * 
     * @param ownerName
     *            the name of the account-owner (can be <CODE>null</CODE>)
     * @param bic
     *            the BIC of the account
     * @param iban
     *            the IBAN of the account (cannot be <CODE>null</CODE>)
     */
    public BankAccount(String ownerName, String bic, String iban)
    {
	this.ownerName = ownerName;
	this.bic = bic;
	this.iban = iban;

	countryCode = iban.substring(0, 2).toUpperCase();
	if (!I18n.isISOCountry(countryCode))
	{
	    throw new IllegalArgumentException(
	            "not a valid country-code: " + countryCode);
	}

	bankCode = null;
	accountNumber = null;
    }

    /**
     * Returns the name of the owner of the account to which the account
     * belongs. There can be several persons for an account and it's not
     * specified which of these owners are meant. This information can be
     * <CODE>null</CODE> if it is not available.
     * 
     * @return the name of the account-owner or <CODE>null</CODE>.
     */
    public String getOwnerName()
    {
	return ownerName;
    }

    /**
     * Returns the 2-digit ISO-country code of the country where the account-id
     * is stored. For a german bank-account which is stored inside a german bank
     * the string "DE" is returned.
     * 
     * @return the 2-digit country code of the country where to locate the
     *         account
     */
    public String getCountryCode()
    {
	return countryCode;
    }

    /**
     * Returns the bank-identification number inside the country. This is called
     * "BLZ" inside Germany.
     * 
     * @return the bank-code
     */
    public String getBankCode()
    {
	return bankCode;
    }

    /**
     * Returns the account-number of the account inside of the bank.
     * 
     * @return the number where the account is stored inside the bank
     */
    public String getAccountNumber()
    {
	return accountNumber;
    }

    /**
     * Returns the IBAN for this account IBAN is the International Bank Account
     * Number.
     * 
     * @return the IBAN of the account
     */
    public String getIBAN()
    {
	return iban;
    }

    /**
     * Each account may have a SWIFT-CODE (or BIC code). All financial
     * institutions have a code that is called Bank Identifier Code (BIC). The
     * SWIFT BIC code is a unique identifier for a particular financial
     * institution or corporate office. The BIC code contains information such
     * as where the account is located, what type of financial institution
     * operates the account and what specific branch holds the account.
     * 
     * @return the BIC of the account
     * @see #equals(Object)
     */
    public String getBIC()
    {
	return bic;
    }

    @Override
    public String toString()
    {
	String txt = "Bankverbindung: ";
	StringBuilder sb = new StringBuilder(txt);
	if (ownerName != null)
	{
	    sb.append(Strings.asSingleLine(ownerName, ", "));
	}
	if (accountNumber != null)
	{
	    if (sb.length() > txt.length())
	    {
		sb.append(", ");
	    }
	    sb.append("Konto: " + accountNumber);
	}
	if (bankCode != null)
	{
	    if (sb.length() > txt.length())
	    {
		sb.append(", ");
	    }
	    sb.append("BLZ: " + bankCode);
	}
	if (iban != null)
	{
	    if (sb.length() > txt.length())
	    {
		sb.append(", ");
	    }
	    sb.append("IBAN: " + iban);
	}
	if (bic != null)
	{
	    if (sb.length() > txt.length())
	    {
		sb.append(", ");
	    }
	    sb.append("BIC: " + bic);
	}
	if (sb.length() > txt.length())
	{
	    sb.append(" ");
	}
	sb.append("(" + countryCode + ")");
	return sb.toString();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
	final int prime = 31;
	int result = 1;
	result = prime * result
		+ ((accountNumber == null) ? 0 : accountNumber.hashCode());
	result = prime * result
		+ ((bankCode == null) ? 0 : bankCode.hashCode());
	result = prime * result
		+ ((countryCode == null) ? 0 : countryCode.hashCode());
	result = prime * result + ((iban == null) ? 0 : iban.hashCode());
	result = prime * result
		+ ((ownerName == null) ? 0 : ownerName.hashCode());
	result = prime * result + ((bic == null) ? 0 : bic.hashCode());
	return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
	if (this == obj)
	{
	    return true;
	}
	if (obj == null)
	{
	    return false;
	}
	if (getClass() != obj.getClass())
	{
	    return false;
	}
	BankAccount other = (BankAccount) obj;
	if (accountNumber == null)
	{
	    if (other.accountNumber != null)
	    {
		return false;
	    }
	}
	else if (!accountNumber.equals(other.accountNumber))
	{
	    return false;
	}
	if (bankCode == null)
	{
	    if (other.bankCode != null)
	    {
		return false;
	    }
	}
	else if (!bankCode.equals(other.bankCode))
	{
	    return false;
	}
	if (countryCode == null)
	{
	    if (other.countryCode != null)
	    {
		return false;
	    }
	}
	else if (!countryCode.equals(other.countryCode))
	{
	    return false;
	}
	if (iban == null)
	{
	    if (other.iban != null)
	    {
		return false;
	    }
	}
	else if (!iban.equals(other.iban))
	{
	    return false;
	}
	if (ownerName == null)
	{
	    if (other.ownerName != null)
	    {
		return false;
	    }
	}
	else if (!ownerName.equals(other.ownerName))
	{
	    return false;
	}
	if (bic == null)
	{
	    if (other.bic != null)
	    {
		return false;
	    }
	}
	else if (!bic.equals(other.bic))
	{
	    return false;
	}
	return true;
    }
}
