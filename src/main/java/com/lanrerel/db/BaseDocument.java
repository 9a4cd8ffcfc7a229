/*
 * Represents a document entry that holds a title, description, notes, a time range, an original
 * URL, a keyword set, a display image and binary content. String keyword methods wrap their
 * argument in a Keyword and pass it to the synchronized tag methods, which delegate to a Taggable
 * adapter. Image calls go to an ImageHolder. Content goes to a BinaryData whose default retriever
 * opens a stream on the original location, or yields null when no location is set.
 */
package com.lanrerel.db;

import com.lanrerel.image.ImageHolder;
import com.lanrerel.io.BinaryData;
import com.lanrerel.util.ValueRetriever;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * A generic class for a data base object that represents a self-contained document.
 * 
 */
public class BaseDocument extends PropertyEntryImpl implements DocumentEntry {
	private static final long serialVersionUID = 7089309805062685568L;
	private String title;
	private String description;
	private String notes;
	private URL originalLocation;
	private Date beginTime;
	private Date endTime;

	protected final ImageHolder imageHolder = new ImageHolder();
	/**
	 * The location is read on every call, so a later setOriginalLocation changes where the default
	 * content comes from.
	 */
	protected final BinaryData binaryData = new BinaryData(new ValueRetriever<InputStream>() {
		@Override
		public InputStream getRelevantValue() throws IOException {
			if (getOriginalLocation() == null) {
				return null;
			}
			return getOriginalLocation().openStream();
		}
	});

	/**
	 * Transient, so standard Java serialization skips it and it is null after deserialization
	 * until it is set again.
	 */
	private transient Locale locale;
	private final Taggable.Adapter<Keyword> keywords = new Taggable.Adapter<Keyword>();

	public BaseDocument(Object id) {
		super(id);
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	public synchronized void setLocale(Locale locale, Object context) {
		// The context argument is ignored.
		this.locale = locale;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public synchronized void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public synchronized void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// Returns the title as is, which may be null.
		return getTitle();
	}

	@Override
	public String toDetailedString() {
		// A null title starts the text as empty. The description is added only when it is
		// non-empty, with a newline only when a title precedes it. For example, title "A" and
		// description "B" give "A\nB", while a null title gives "B".
		StringBuilder sb = new StringBuilder(title == null ? "" : title);
		String desc = getDescription();
		if (desc != null && desc.length() > 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(desc);
		}
		return sb.toString();
	}

	@Override
	public String getNotes() {
		return notes;
	}

	public synchronized void setNotes(String notes) {
		this.notes = notes;
	}

	public boolean addKeyword(String keyword) {
		// Each call builds a new Keyword, so matching in the adapter depends on Keyword equality,
		// not on object identity.
		return add(new Keyword(keyword));
	}

	@Override
	public synchronized boolean add(Keyword word) {
		return keywords.add(word);
	}

	@Override
	public synchronized Collection<Keyword> getTags() {
		return keywords.getTags();
	}

	public synchronized String[] getKeywords() {
		return keywords.getTagStrings();
	}

	public boolean hasKeyword(String keyword) {
		return isTagged(new Keyword(keyword));
	}

	@Override
	public synchronized boolean isTagged(Keyword word) {
		return keywords.isTagged(word);
	}

	public boolean removeKeyword(String keyword) {
		return remove(new Keyword(keyword));
	}

	@Override
	public synchronized boolean remove(Keyword word) {
		return keywords.remove(word);
	}

	@Override
	public Date getBeginTime() {
		return beginTime;
	}

	public synchronized void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	@Override
	public synchronized Date getEndTime() {
		return endTime;
	}

	public synchronized void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public synchronized void setContentRetriever(ValueRetriever<InputStream> contentRetriever) {
		// Replaces the retriever that reads from the original location, so content comes from the
		// given retriever instead.
		binaryData.setRelevantValue(contentRetriever);
	}

	public ValueRetriever<? extends InputStream> getContentRetriever() {
		return binaryData.unwrap();
	}

	/**
	 * Declares OutOfMemoryError as well as IOException, so callers may see either from
	 * BinaryData.setValue.
	 */
	public synchronized void setContent(InputStream stream) throws OutOfMemoryError, IOException {
		binaryData.setValue(stream);
	}

	public synchronized void setContent(URL url) {
		this.binaryData.setURL(url);
	}

	@Override
	public InputStream getContent() throws IOException {
		return binaryData.getInputStream();
	}

	public void storeContentTo(File file) throws IOException {
		binaryData.storeTo(file);
	}

	@Override
	public URL getOriginalLocation() {
		return originalLocation;
	}

	public synchronized void setOriginalLocation(URL url) {
		this.originalLocation = url;
	}

	public synchronized void setImageRetriever(ValueRetriever<Image> imageRetriever) {
		imageHolder.setImageRetriever(imageRetriever);
	}

	public ValueRetriever<? extends Image> getImageRetriever() {
		return imageHolder.getImageRetriever();
	}

	public synchronized void setDisplayImage(URL url) {
		imageHolder.setImage(url);
	}

	public synchronized void setDisplayImage(Image image) {
		imageHolder.setImage(image);
	}

	@Override
	public synchronized Image getDisplayImage() throws IOException {
		return imageHolder.getDisplayImage();
	}

	@Override
	public Image getDisplayIcon() throws IOException {
		// Always null here. Subclasses can override it to provide an icon.
		return null;
	}
}
