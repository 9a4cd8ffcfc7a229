package com.lanrerel.ooffice;

import com.sun.star.awt.FontSlant;
import com.sun.star.awt.FontWeight;
import com.sun.star.beans.XPropertySet;

/**
 * A class that represents the character style of a text range.
 *
 */
public enum CharacterFormat
{	
	/**
	 * The default character style.
	 */
	NORMAL,
	/**
	 * The bold character style.
	 */
	BOLD,
	/**
	 * The italic character style.
	 */
	ITALIC,
	/**
	 * The bold and italic character style.
	 */
	BOLD_ITALIC
	;
	
	/**
	 * Applies this character style to objects that support
	 * the {@link com.sun.star.beans.XPropertySet XPropertySet} interface.
	 * @param obj the object that shall be formatted
	 * @throws OfficeException if any error occurs during the process
	 */
	public void applyTo (Object obj)
		throws OfficeException
	{
		try
		{
			XPropertySet xp =
				OfficeUtils.query
					(XPropertySet.class, obj);
						
			float weight;
			int slant;
			
			// Weight and posture are both set on every call, so NORMAL also clears earlier bold or
			// italic.
			switch (this)
			{				
				case NORMAL:
					weight = FontWeight.NORMAL;
					slant = FontSlant.NONE_value;
					break;
				case BOLD:
					weight = FontWeight.BOLD;
					slant = FontSlant.NONE_value;
					break;
				case ITALIC:
					weight = FontWeight.NORMAL;
					slant = FontSlant.ITALIC_value;
					break;
				case BOLD_ITALIC:
					weight = FontWeight.BOLD;
					slant = FontSlant.ITALIC_value;
					break;
				default:
					// No current constant reaches this. It guards against constants added later.
					throw new IllegalArgumentException ();
			}
			xp.setPropertyValue ("CharWeight", weight);
			xp.setPropertyValue ("CharPosture", slant);
		}
		catch (com.sun.star.uno.Exception ex)
		{
			// Checked UNO exceptions, including unknown property names, are wrapped in
			// OfficeException.
			throw new OfficeException (ex);
		}
	}
	
}
