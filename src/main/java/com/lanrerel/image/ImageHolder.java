/*
 * Holds an image for display without fixing where it comes from. A ValueRetriever supplies the
 * image: a URL retriever reads through a SoftHolder, a BinaryData retriever decodes the data on
 * every call, and a Placeholder holds an in-memory image. All replacements go through
 * setImageRetriever, which fires a vetoable and then a bound "value" change. The retriever field
 * is transient. Custom serialization writes URL and BinaryData retrievers as objects and encodes
 * any other image as PNG bytes, and readObject rebuilds the retriever from whichever form it
 * finds.
 */
package com.lanrerel.image;

import com.lanrerel.Settings;
import com.lanrerel.db.DBTransaction;
import com.lanrerel.io.BinaryData;
import com.lanrerel.util.Misc;
import com.lanrerel.util.OptionNotAvailableWarning;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.SoftHolder;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.ValueSetter;

import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;
import java.sql.Connection;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Container to hold an image that can be displayed by a GUI component. 
 * 
 *
 */
public class ImageHolder implements 
	Serializable, 
	ValueRetriever<Image>, 
	ValueSetter<Image>, 
	Imageable 
{
	
	private static final long serialVersionUID = -4213177695070282336L;
	
	// retriever that can read an image from an URL
	static class URLImageRetriever implements ValueRetriever<Image>,Serializable {
		private static final long serialVersionUID = 2450480822124668376L;
		private final URL url;
		/**
		 * Transient, so it is rebuilt after deserialization by readObject rather than written to
		 * the stream.
		 */
		private transient SoftHolder<Image> holder;
		
		public URLImageRetriever(URL url) {
			this.url=url;
			try {
				// Reuses readObject with a null stream so that construction and deserialization
				// create the SoftHolder the same way. Any checked exception is rethrown as
				// RuntimeException.
				readObject(null);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		public Image getRelevantValue() throws IOException {
			return holder.getRelevantValue();
		}
		
		private void readObject(ObjectInputStream in) 
			throws IOException, ClassNotFoundException 
		{
			if (in != null)
				in.defaultReadObject();
			holder = new SoftHolder<Image>(new ValueRetriever<Image>() {
				public Image getRelevantValue() throws IOException {
					return url==null?null:ImageIO.read(url);
				}
			});
		}
		
		@Override
		public int hashCode() {
			// Equality and hashing depend only on url, so two retrievers for the same URL count as
			// the same value in property change events.
			return url==null?0:url.hashCode()*31;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			return Misc.same(url, ((URLImageRetriever)obj).url);
		}
	}
	
	// retriever that can read images from a binary data
	static class BDRetriever implements ValueRetriever<Image>,Serializable {
		private static final long serialVersionUID = -2531630424232056212L;
		private BinaryData data;
		BDRetriever(BinaryData data) { this.data=data; }
		/**
		 * Opens a new stream from data and decodes it on every call, so nothing is kept between
		 * calls. ImageIO returns null when no reader recognizes the format.
		 */
		public Image getRelevantValue() throws IOException {
			return ImageIO.read(data.getInputStream());
		}
		@Override
		public int hashCode() {
			return data==null?0:data.hashCode()*31;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			return Misc.same(data, ((BDRetriever)obj).data);
		}
	}
	
	/**
	 * A single static icon shared by every instance, loaded from a classpath resource through a
	 * SoftHolder. getDisplayIcon returns it whatever image is held.
	 */
	private static final SoftHolder<Image> thumbnail = new SoftHolder<Image>(
		new ValueRetriever<Image>() { 
			public Image getRelevantValue() throws IOException {
				return new ImageIcon(Settings.getResource("com/lanrerel/resource/image/gallery16.gif")).getImage();
			}
		}
	);
	
	/**
	 * null only after deserializing an empty image or with no data. The constructors always set a
	 * retriever, even for a null image.
	 */
	private transient ValueRetriever<Image> retriever;
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private final VetoableChangeSupport vcs = new VetoableChangeSupport(this);
	
	// constructors
	
	public ImageHolder() {
		this((Image)null);
	}
	
	public ImageHolder(URL url) {
		this(new URLImageRetriever(url));
	}
	
	public ImageHolder(BinaryData data) {
		this(new BDRetriever(data));
	}
	
	public ImageHolder(Image value) {
		this(new Placeholder<Image>(value));
	}
	
	
	/**
	 * The pcs and vcs field initializers run before this body, so setImageRetriever can fire its
	 * events from within the constructor. No listeners exist yet at that point.
	 */
	public ImageHolder(ValueRetriever<Image> retriever) {
		setImageRetriever(retriever);
	}
	
	// serialization methods
	
	public String getSerializationFormat() {
		return "png";
	}
	
	/**
	 * After the default fields, exactly one more object is written: either the retriever itself or
	 * a byte array. A null image becomes a zero-length array, and readObject reads back the same
	 * single object.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// special serialization rules
		if (retriever instanceof URLImageRetriever) {
			out.writeObject(retriever);
		} else if (retriever instanceof BDRetriever) {
			out.writeObject(retriever);
		} else {
			byte[] bytes = new byte[0];
			Image image = getRelevantValue();
			if (image != null)
				bytes = ImageUtils.serialize(image, getSerializationFormat());
			out.writeObject(bytes);
		}
	}
	
	private void readObject(ObjectInputStream in) 
		throws IOException, ClassNotFoundException 
	{
		// The default fields restore pcs and vcs first, so setImageRetriever can fire to any
		// restored listeners. A URL retriever rebuilds its own SoftHolder when it is deserialized.
		// An empty byte array leaves retriever null, which getDisplayImage reports as a null
		// image.
		in.defaultReadObject();
		Object obj = in.readObject();
		if (obj instanceof URLImageRetriever) {
			setImageRetriever((URLImageRetriever)obj);
		} else if (obj instanceof BDRetriever) {
			setImageRetriever((BDRetriever)obj);
		} else {
			byte[] bytes = (byte[])obj;
			if (bytes != null && bytes.length > 0)
				setImage(ImageUtils.deserialize(bytes));
		}
	}
	
	/**
	 * Called when the stream has no data for this class. It leaves retriever null.
	 */
	@SuppressWarnings("unused")
	private void readObjectNoData() throws ObjectStreamException {
		// empty
	}
	
	// Imageable and image access methods
	
	public final synchronized Image getDisplayImage() throws IOException {
		return retriever==null ? null : retriever.getRelevantValue();
	}
	
	public synchronized void setImage(Image image) {
		setImageRetriever(new Placeholder<Image>(image));
	}
	
	public synchronized void setImage(BinaryData data) {
		setImageRetriever(new BDRetriever(data));
	}
	
	public synchronized void setImage(URL url) {
		setImageRetriever(new URLImageRetriever(url));
	}
	
	public boolean isBasedOnURL() {
		return retriever instanceof URLImageRetriever;
	}
	
	/**
	 * Only a URL-based holder has a URL to give back. Any other source throws
	 * OptionNotAvailableWarning.
	 */
	public URL getInternalURL() throws OptionNotAvailableWarning {
		if (isBasedOnURL()) {
			return ((URLImageRetriever)retriever).url;
		} else {
			throw new OptionNotAvailableWarning();
		}
	}
	
	// property access methods

	public final synchronized void setImageRetriever(ValueRetriever<Image> retriever) 
		throws IllegalArgumentException 
	{
		// The veto runs before the field changes, so a veto leaves the old retriever in place and
		// surfaces as IllegalArgumentException. Both support classes skip the event when old and
		// new are non-null and equal. For example, setting the same URL twice fires nothing.
		try {
			vcs.fireVetoableChange("value", this.retriever, retriever);
		} catch (PropertyVetoException ex) {
			throw new IllegalArgumentException(ex);
		}
		
		ValueRetriever<Image> old = this.retriever;
		this.retriever=retriever;
		pcs.firePropertyChange("value", old, retriever);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
	
	public PropertyChangeListener[] getPropertyChangeListeners() {
		return pcs.getPropertyChangeListeners();
	}

	public void addVetoableChangeListener(VetoableChangeListener listener) {
		vcs.addVetoableChangeListener(listener);
	}

	public void removeVetoableChangeListener(VetoableChangeListener listener) {
		vcs.removeVetoableChangeListener(listener);
	}

	public VetoableChangeListener[] getVetoableChangeListeners() {
		return vcs.getVetoableChangeListeners();
	}

	public ValueRetriever<Image> getImageRetriever() {
		return retriever;
	}
	
	// ValueSetter and ValueRetriever methods
	
	public synchronized void setRelevantValue(Image value) throws Exception {
		setImage(value);
	}

	public Image getRelevantValue() throws IOException {
		return getDisplayImage();
	}
	
	// database methods
	
	public static ValueRetriever<Image> createRetriever(
		ValueRetriever<Connection> conRetriever,
		final String table, 
		final String keyColumn, 
		final Object keyValue, 
		final String dataColumn,
		final DBTransaction tx)
	{
		// Delegates the database lookup to BinaryData.createRetriever. The returned retriever
		// fetches a stream on each call and decodes it, and a null stream gives a null image.
		final ValueRetriever<InputStream> binary = 
			BinaryData.createRetriever(
				conRetriever, 
				table, 
				keyColumn, 
				keyValue, 
				dataColumn, 
				tx);
		
		return new ValueRetriever<Image>() {
			public Image getRelevantValue() throws IOException {
				InputStream stream = binary.getRelevantValue();
				return stream==null ? null : ImageIO.read(stream);
			}
		};
	}

	public Image getDisplayIcon() throws IOException {
		return thumbnail.getRelevantValue();
	}
}
