/*
 * Looks up localized strings for this package from one message bundle for the default locale,
 * obtained through a SoftHolder whose retriever loads the bundle by name.
 */
package com.lanrerel.image;

import com.lanrerel.util.SoftHolder;
import com.lanrerel.util.ValueRetriever;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class Language
{
	private static final String BUNDLE_NAME = "com.lanrerel.resource.image.messages"; //$NON-NLS-1$

	private static SoftHolder<ResourceBundle> holder =
		new SoftHolder<ResourceBundle>(new ValueRetriever<ResourceBundle>()
		{
			public ResourceBundle getRelevantValue()
			{
				return ResourceBundle.getBundle(BUNDLE_NAME); 
			}
		});

	private Language()
	{
	}
	public static synchronized ResourceBundle getBundle()
	{
		return holder.getValue();
	}
	public static ResourceBundle getBundle(Locale l)
	{
		// Bundles for an explicit locale do not go through the holder and are looked up on each
		// call.
		return ResourceBundle.getBundle(BUNDLE_NAME, l);
	}	
	public static String getString(String key)
	{
		try
		{
			return getBundle().getString(key);
		}
		catch(MissingResourceException ignore)
		{
			// A missing key comes back wrapped in exclamation marks, so key "x" yields "!x!"
			// instead of throwing.
			return '!' + key + '!';
		}
	}
}
