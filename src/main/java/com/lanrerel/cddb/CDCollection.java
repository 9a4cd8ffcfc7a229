package com.lanrerel.cddb;

import java.util.Set;

/**
 * A collection of CD types, each with the information stored for it.
 */
public interface CDCollection
{
	boolean contains (CDID cd);
	boolean addCD (CDID cd);
	CDInfo getCDInfo (CDID cd);
	void setCDInfo (CDID cd, CDInfo info);
	void setCDInfo (CDID cd, String xmcdString);
	Set<CDID> getCDSet ();
}
