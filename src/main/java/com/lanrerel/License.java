package com.lanrerel;

import java.io.Serializable;
import java.util.Date;

/**
 * A license for a package (and optionally its subpackages), or for everything when no licensee
 * package is named. It counts only once the vendor has signed it.
 * @see LicenseManager
 */
public class License implements Serializable
{
	private static final long serialVersionUID = 4120386523913216557L;

	private final String licensee;
	private final String issuedFor;
	private final Date expiration;
	private final int usageLimit;
	private final boolean includeSubPackages;
	private byte[] signature;

	/**
	 * @param licensee the licensed package name, or null for every package
	 * @param issuedFor whom or what the license was issued for
	 * @param expiration the end of validity, or null for none
	 * @param usageLimit the number of uses allowed, -1 for no limit
	 * @param includeSubPackages whether the subpackages of the licensee are covered too
	 */
	public License(String licensee, String issuedFor, Date expiration, int usageLimit, boolean includeSubPackages)
	{
		this.licensee = licensee;
		this.issuedFor = issuedFor;
		this.expiration = expiration == null ? null : new Date(expiration.getTime());
		this.usageLimit = usageLimit;
		this.includeSubPackages = includeSubPackages;
	}

	public boolean isExpired()
	{
		return expiration != null && expiration.getTime() < System.currentTimeMillis();
	}

	/** @return true if this license covers the named package */
	public boolean covers(String packageName)
	{
		if(licensee == null)
			return true;
		return licensee.equals(packageName) || (includeSubPackages && packageName.startsWith(licensee + "."));
	}

	@Override
	public String toString()
	{
		return "License for " + (licensee == null ? "all packages" : licensee + (includeSubPackages ? ".*" : ""))
			+ ", issued for " + issuedFor + (expiration == null ? "" : ", expires " + expiration)
			+ (signature == null ? " (unsigned)" : "");
	}
}
