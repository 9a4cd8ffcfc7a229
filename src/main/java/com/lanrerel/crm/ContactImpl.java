/*
 * Abstract base for business-card contacts built on a property entry. It keeps a fixed
 * GlobalAddress, a name, notes, an ordered list of extra addresses, image and icon holders,
 * keyword tags, validity dates and an enabled flag. Every constructor ends in the (id, address,
 * map) one, which rejects a null address. The string-based tag methods turn a name into a tag of
 * the subclass's getTagType and then call the typed add, isTagged or remove on a HashSet. The
 * address list and the tags are handed out only as unmodifiable views.
 */
package com.lanrerel.crm;

import com.lanrerel.db.Keyword;
import com.lanrerel.db.PropertyEntryImpl;
import com.lanrerel.db.Taggable;
import com.lanrerel.image.ImageHolder;
import com.lanrerel.io.BinaryData;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.Strings;
import com.lanrerel.util.ValueRetriever;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Basic implementation of a {@code Contact} object that hold all the necessary
 * information for a business-card. This implementation can manage the
 * properties, an image an icon and why not some tags. <br>
 * 
 * @param <T> the kind of {@code Keyword} for tagging
 */
public abstract class ContactImpl<T extends Keyword> extends PropertyEntryImpl
	implements Contact, Comparable<Contact>, Taggable<T>
{
    private static final long serialVersionUID = -1636018202977756264L;

    private final GlobalAddress address;
    private String notes;
    private String name;
    private final ImageHolder imageHolder = new ImageHolder();
    private final ImageHolder iconHolder = new ImageHolder();
    /**
     * A HashSet, so adding a tag equal to one already held returns false and keeps a single copy.
     */
    private final HashSet<T> tags = new HashSet<T>();
    private Date beginTime;
    private Date endTime;
    private boolean enabled = true;
    /**
     * Extra addresses in insertion order. The main address is never part of this list.
     */
    private final ArrayList<AddressInfo> moreAddresses =
	    new ArrayList<AddressInfo>();

    public ContactImpl(Object id)
    {
	this(id, new GlobalAddress());
    }

    public ContactImpl(Object id, GlobalAddress adr)
    {
	this(id, adr, null);
    }

    public ContactImpl(Object id, PropertyEntryImpl entry)
    {
	this(id, entry.getProperties());
    }

    public ContactImpl(Object id, Map<String, Object> map)
    {
	this(id, new GlobalAddress(), map);
    }

    public ContactImpl(Object id, GlobalAddress adr, Map<String, Object> map)
    {
	super(id, map);
	// Checked here so a missing address fails at construction instead of later, in getAddress or
	// getBusinessCardString.
	if (adr == null)
	{
	    throw new NullPointerException();
	}
	this.address = adr;
    }

    @Override
    public String toString()
    {
	return getContactName();
    }

    /**
     * Null names sort first. Example: this name is null and the other is "Smith", giving (0) - (1)
     * = -1. Two null names give 0.
     */
    @Override
    public int compareTo(Contact c)
    {
	String a = getContactName();
	String b = c.getContactName();
	if (a == null || b == null)
	{
	    return (a == null ? 0 : 1) - (b == null ? 0 : 1);
	}
	return a.compareTo(b);
    }
    
    @Override
    public String getContactName()
    {
	return name;
    }

    public void setContactName(String name)
    {
	this.name = name;
    }

    @Override
    public String getContactNotes()
    {
	return notes;
    }

    public void setContactNotes(String notes)
    {
	this.notes = notes;
    }

    @Override
    public List<? extends AddressInfo> getMoreAddresses()
    {
	// A read-only view that still shows later add and removeAddress calls. Changes must go through
	// those methods.
	return Collections.unmodifiableList(moreAddresses);
    }

    public synchronized void add(AddressInfo ai)
    {
	// Passing size() as the index appends at the end, which ArrayList.add accepts.
	add(ai, moreAddresses.size());
    }

    @Override
    public synchronized void add(AddressInfo ai, int index)
	    throws IndexOutOfBoundsException
    {
	// An index below 0 or above size() throws IndexOutOfBoundsException from ArrayList.
	moreAddresses.add(index, ai);
    }

    @Override
    public synchronized AddressInfo removeAddress(int index)
	    throws IndexOutOfBoundsException
    {
	return moreAddresses.remove(index);
    }

    @Override
    public synchronized Image getDisplayImage() throws IOException
    {
	return imageHolder.getDisplayImage();
    }

    public synchronized void setDisplayImage(Image image)
    {
	// A fixed image is wrapped in a Placeholder retriever so it goes through the retriever
	// overload. The URL and BinaryData overloads call setImage directly.
	setDisplayImage(new Placeholder<Image>(image));
    }

    public synchronized void setDisplayImage(
	    ValueRetriever<Image> imageRetriever)
    {
	imageHolder.setImageRetriever(imageRetriever);
    }

    public synchronized void setDisplayImage(URL url)
    {
	imageHolder.setImage(url);
    }

    public synchronized void setDisplayImage(BinaryData data)
    {
	imageHolder.setImage(data);
    }

    public ImageHolder getImageHolder()
    {
	return imageHolder;
    }

    /**
     * There are no icon setters here. The icon is changed through getIconHolder.
     */
    @Override
    public Image getDisplayIcon() throws IOException
    {
	return iconHolder.getDisplayImage();
    }

    public ImageHolder getIconHolder()
    {
	return iconHolder;
    }

    /**
     * The name line is added only when the name is non-null and there is no snail-mail part or its
     * title differs from the name by Misc.same. This keeps the name from being printed twice.
     * Example: name "Acme" with snail-mail title "Acme" gives only the address details.
     */
    public String getBusinessCardString()
    {
	StringBuilder sb = new StringBuilder();
	SnailMailAddress sn = address.getSnailMail();
	if (sn == null || !Misc.same(sn.getTitle(), name))
	{
	    if (name != null)
	    {
		sb.append(name + ": " + Strings.lb);
	    }
	}
	sb.append(address.getAddressDetailString());
	return sb.toString();
    }

    @Override
    public String toDetailedString()
    {
	// Strings.lb breaks in both the card text and the notes are turned into "\n".
	StringBuilder sb = new StringBuilder(
	        getBusinessCardString().replace(Strings.lb, "\n"));
	if (getContactNotes() != null)
	{
	    sb.append("\n");
	    sb.append(getContactNotes().replace(Strings.lb, "\n"));
	}
	return sb.toString();
    }

    @Override
    public GlobalAddress getAddress()
    {
	return address;
    }

    @Override
    public Date getBeginTime()
    {
	return beginTime;
    }

    public synchronized void setBeginTime(Date beginTime)
    {
	this.beginTime = beginTime;
    }

    @Override
    public Date getEndTime()
    {
	return endTime;
    }

    public synchronized void setEndTime(Date endTime)
    {
	this.endTime = endTime;
    }

    @Override
    public boolean isEnabled()
    {
	return enabled;
    }

    @Override
    public synchronized void setEnabled(boolean flag)
    {
	this.enabled = flag;
    }

    public abstract Class<T> getTagType();

    /**
     * Makes a new tag for each string-based call. hasKeyword and removeKeyword find a stored tag
     * only if Keyword equality matches this new object against it.
     */
    protected T createTag(String tagName)
    {
	return Keyword.createNewTag(getTagType(), tagName);
    }

    public boolean addTag(String keyword)
    {
	return add(createTag(keyword));
    }

    @Override
    public synchronized boolean add(T tag)
    {
	return tags.add(tag);
    }

    @Override
    public synchronized Collection<T> getTags()
    {
	return Collections.unmodifiableCollection(tags);
    }

    public synchronized String[] getKeywords()
    {
	// The array is sized from the set and filled from its view. The order follows HashSet
	// iteration, not the order in which tags were added.
	Keyword[] kws = getTags().toArray(new Keyword[tags.size()]);
	String[] str = new String[kws.length];
	for (int i = 0; i < str.length; i++)
	{
	    str[i] = kws[i].getTagName();
	}
	return str;
    }

    public boolean hasKeyword(String keyword)
    {
	return isTagged(createTag(keyword));
    }

    @Override
    public synchronized boolean isTagged(T tag)
    {
	return tags.contains(tag);
    }

    public boolean removeKeyword(String keyword)
    {
	return remove(createTag(keyword));
    }

    @Override
    public synchronized boolean remove(T tag)
    {
	return tags.remove(tag);
    }
}
