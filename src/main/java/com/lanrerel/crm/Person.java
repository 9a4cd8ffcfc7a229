package com.lanrerel.crm;

import com.lanrerel.image.ImageUtils;
import com.lanrerel.image.Imageable;
import com.lanrerel.util.Strings;

import java.awt.Image;
import java.io.IOException;
import java.util.Date;

/**
 * Humanbeing with gender and first and last name.
 */
public interface Person extends Contact{	
	/**
	 * Gender.
	 */
	public enum Gender implements Imageable{
		UNSPECIFIED, MALE, FEMALE, OTHER;
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString(){
			switch(this){
			case MALE:
				return Language.getString("Person.male");
			case FEMALE:
				return Language.getString("Person.female");
			case UNSPECIFIED:
				return Language.getString("Person.unknown");
			case OTHER:
				return Language.getString("Person.other");
			}
			throw new AssertionError("doh");
		}
		
		/**
		 * Get very polite form of address.
		 * @return Salutation like Mr/Miss or "" for none supported.
		 */
		public String getSalutation(){
			switch(this){
			case MALE:
				return Language.getString("Person.Mister");				
			case FEMALE:
				return Language.getString("Person.Miss");
			case UNSPECIFIED:
			case OTHER:
				return "";
			}
			throw new AssertionError("doh");			
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Image getDisplayImage() throws IOException {
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Image getDisplayIcon() throws IOException {
			switch(this){
			case MALE:
				return ImageUtils.generateTextImage(Strings.Symbol.MALE.toString());					
			case FEMALE:
				return ImageUtils.generateTextImage(Strings.Symbol.FEMALE.toString());
			default:
				return null;
			}
		}
	};
	
	/**
	 * Get gender.
	 * @return Male, female or unknown gender.
	 */
	Gender getGender();
	
	/**
	 * Get title (e.g. Doctor, Professor etc.).
	 * Title is not inline with formal place of address.
	 * @return Title of contact or <tt>null</tt> for none.
	 */
	String getPersonTitle();
	
	/**
	 * Get first name.
	 * @return Firstname or <tt>null</tt>.
	 */
	String getFirstName();
	
	/**
	 * Get middle name of person.
	 * @return Middle name or <tt>null</tt> if not set.
	 */
	String getMiddleName();
		
	/**
	 * Get family name or laste name.
	 * @return Familyname or <tt>null</tt>.
	 */
	String getFamilyName();
	
	/**
	 * Date of birth.
	 * @return Birthday or <tt>null</tt> if unavailable.
	 */
	Date getBirthday();
	
	/**
	 * Get casual name.
	 * @return Nickname or <tt>null</tt>.
	 */
	String getNickname();
}
