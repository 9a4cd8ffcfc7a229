package com.lanrerel.util;

import java.io.IOException;

/**
 * Objects whose content can be reloaded from their source.
 */
public interface Refreshable
{
	void refreshContent() throws IOException;
}
