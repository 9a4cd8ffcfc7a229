/*
 * Stores a person's title, name parts, gender and birthday on top of the contact base class and
 * turns them into short and detailed display text. Setters are synchronized but getters are not.
 * toDetailedString also holds the lock while it reads these fields and the inherited address,
 * properties, extra addresses and tags. Every instance shares one standard icon, which is used
 * whenever the inherited display icon is null.
 */
package com.lanrerel.crm;

import com.lanrerel.Settings;
import com.lanrerel.db.Keyword;
import com.lanrerel.util.Strings;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.WeakHolder;

import java.awt.Image;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.ImageIcon;

public abstract class PersonImpl<T extends Keyword> extends ContactImpl<T> implements Person {
	private static final long serialVersionUID = -3254168436940345564L;

	/**
	 * A single static holder serves every instance; its retriever builds the image from the
	 * bundled person resource.
	 */
	private static final WeakHolder<Image> thumbnail = new WeakHolder<Image>(
			new ValueRetriever<Image>() {
				@Override
				public Image getRelevantValue() throws IOException {
					return new ImageIcon(
					Settings.getResource("com/lanrerel/resource/image/person16.png")).getImage();
				}
			});
	
	private Date birthday;
	private String personTitle, firstName, familyName, middleName, nickname;
	/**
	 * Starts as UNSPECIFIED and setGender rejects null, so gender is never null and both string
	 * methods can call getSalutation without a check.
	 */
	private Gender gender = Gender.UNSPECIFIED;
	
	public PersonImpl(Object id) {
		super(id);
	}

	@Override
	public Date getBirthday() {
		return birthday;
	}

	public synchronized void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public synchronized void setPersonTitle(String title) {
		this.personTitle = title;
	}

	public synchronized void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public synchronized void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public synchronized void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public synchronized void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public synchronized void setGender(Gender gender) {
		if (gender == null) {
			throw new NullPointerException();
		} else
			this.gender = gender;
	}

	@Override
	public String getFamilyName() {
		return familyName;
	}

	@Override
	public String getFirstName() {
		return firstName;
	}

	@Override
	public String getMiddleName() {
		return middleName;
	}

	@Override
	public String getNickname() {
		return nickname;
	}

	@Override
	public Gender getGender() {
		return gender;
	}

	@Override
	public String getPersonTitle() {
		return personTitle;
	}
	
	@Override
	public String toString() {
		// Falls back from the contact name to the title, then to salutation, family name and first
		// name. For example, salutation S, family Meier and first Anna give "S Meier, Anna"; with
		// an empty salutation and only Anna set, the result is "Anna".
		String contactString = getContactName();
		if (!Strings.isEmpty(contactString))
			return contactString;
		else if (!Strings.isEmpty(personTitle))
			return personTitle;
		else {
			StringBuilder sb = new StringBuilder(gender.getSalutation());
			if (familyName != null) {
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(familyName);
			}
			if (firstName != null) {
				// The comma appears only after a family name, and the space only when text
				// precedes it, so no leading blank is produced.
				if (familyName != null)
					sb.append(",");
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(firstName);
			}
			return sb.toString();
		}
	}

	@Override
	public synchronized String toDetailedString() {
		// The salutation gets its own line only when it is non-empty.
		StringBuilder sb = new StringBuilder(gender.getSalutation());
		if (sb.length() > 0)
			sb.append("\n");
		sb.append(toString());
		sb.append("\n" + getAddress().toDetailedString());
		if (birthday != null) {
			// No newline is written first, so the date follows the address text directly, in the
			// default locale's short format.
			sb.append("Geburtstag: ");
			sb.append(DateFormat.getDateInstance(DateFormat.SHORT).format(birthday));
		}
		
		for (Map.Entry<String, Object> me: getProperties().entrySet())
			sb.append("\n" + me.getKey() + ": " + me.getValue());
		
		for (AddressInfo ai: getMoreAddresses()) {
			sb.append("\n");
			sb.append(ai.toDetailedString());
		}
		
		if (!getTags().isEmpty()) {
			sb.append("\nKeywords: ");
			// Tracks whether a tag has been written, so separators go only between tags.
			boolean flag = false;
			for (Keyword tag: getTags()) {
				if (flag)
					sb.append(", ");
				sb.append(tag.toString());
				flag = true;
			}
		}

		return sb.toString();
	}

	@Override
	public Image getDisplayIcon() throws IOException {
		Image image = super.getDisplayIcon();
		// The shared standard icon replaces a null icon from the contact.
		return image == null ? getStandardDisplayIcon() : image;
	}
	
	public static Image getStandardDisplayIcon() throws IOException {
		return thumbnail.getRelevantValue();
	}
}
