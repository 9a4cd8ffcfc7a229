package com.lanrerel.cddb;

/**
 * A CD drive.
 */
public interface CDDrive
{
	boolean isCDAvailable ();

	/**
	 * @return the CD type in the drive, null when there is no CD
	 */
	CDID getCDID ();
}
