package com.lanrerel.db;

import java.io.Serializable;

/**
 * Defines the public interface for a tag.
 * <i>Note</i>: This interface is linked with the {@link Taggable} interface.
 * 
 */
public interface Tag extends Serializable {
	
	/**
	 * Returns the readable name of this group.
	 */
	String getTagName();
}
