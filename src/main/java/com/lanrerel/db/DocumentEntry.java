/*
 * Declares a document stored in the database: a taggable, imageable and localizable property entry
 * with a life cycle, exposing title, description, notes, its original URL and a content stream.
 */
package com.lanrerel.db;

import com.lanrerel.image.Imageable;
import com.lanrerel.util.LifeCycleObject;
import com.lanrerel.util.Localizable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A database entry that holds a document.
 */
public interface DocumentEntry extends 
		PropertyEntry, Taggable<Keyword>, 
		Imageable, LifeCycleObject, Localizable {
	
	String getTitle();
	
	String getDescription();
	
	String getNotes();
	
	URL getOriginalLocation();
	
	InputStream getContent() throws IOException;
}
