package com.lanrerel.crm;

import com.lanrerel.util.SoftHolder;
import com.lanrerel.util.ValueRetriever;

import java.io.IOException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Language phrases for this library.
 */
class Language {
	// lib's base bundle name
	private static final String BUNDLE_NAME="com.lanrerel.resource.crm.language";
	
	// bundle retrieval
	private static SoftHolder<ResourceBundle> holder=new SoftHolder<ResourceBundle>(
		new ValueRetriever<ResourceBundle>() {
			@Override
			public ResourceBundle getRelevantValue() throws IOException {
				return ResourceBundle.getBundle(BUNDLE_NAME);
			}
		}
	);

	// forbid constructor
	private Language() {
	}

	/**
	 * Get bundle specified by base folder name and default locale.
	 * @return Bundle for specific locale.
	 * @see #getString(String)
	 */
	public static synchronized ResourceBundle getBundle(){
		return holder.getValue();
	}
	
	/**
	 * Request specific resource.
	 * @param key Resource key.
	 * @return Resource message or <tt>!KEY!</tt> for not available.
	 * @see #getBundle()
	 */
	public static String getString(String key){
		try{
			return getBundle().getString(key);
		}catch(MissingResourceException e){
			return '!'+key+'!';
		}
	}
}
