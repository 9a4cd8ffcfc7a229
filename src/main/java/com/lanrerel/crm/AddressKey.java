package com.lanrerel.crm;

/**
 * Basic key-words used by an address property map.
 */
public enum AddressKey
{
    TITLE,
    STREET,
    STREET_NUMBER,
    CITY,
    ZIP,
    COUNTRY,
    STATE,
    FULL_ADDRESS,
    
    BANK_ACCOUNT_OWNER,
    BANK_ACCOUNT_COUNTRY_CODE,
    BANK_ACCOUNT_CODE,
    BANK_ACCOUNT_NUMBER,
    BANK_ACCOUNT_IBAN,
    BANK_ACCOUNT_BIC,
    
    LANGUAGE,
    
    VOICE,
    SMS,
    FAX,
    IM,
    EMAIL,    
    URL,

    GEO_LATITUDE,
    GEO_LONGITUDE,
    GEO_ALTITUTE,

    SALUTATION;

    /**
     * Returns the string-values of the all the key-words of this enumeration.
     * 
     * @return all key-words as string-values
     */
    public static String[] getKeyNames()
    {
	AddressKey[] pks = AddressKey.values();
	String[] array = new String[pks.length];
	for (int i = 0; i < pks.length; i++)
	{
	    array[i] = pks[i].name();
	}
	return array;
    }
}
