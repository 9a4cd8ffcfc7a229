/*
 * Holds one address entry: a GlobalAddress made once in the constructor, plus a description, a
 * validity period and an enabled flag. Every copy into this object goes through the existing
 * address with setAllFrom, so the address object itself is never replaced. exportXML writes the
 * whole bean with XMLEncoder, using the persistence delegates that GlobalAddress supplies.
 * importXML decodes a separate object and copies its values in through setAllFrom, so this
 * instance keeps its identity. Setters are synchronized and getters are not.
 */
package com.lanrerel.crm;

import com.lanrerel.io.XMLSerializable;
import com.lanrerel.util.Forgeable;
import com.lanrerel.util.XmlHelper;

import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Basic implementation of properties for an address entry.
 */
public class AddressInfoImpl implements
                             AddressInfo,
                             Serializable,
                             Forgeable<AddressInfo>,
                             XMLSerializable
{
    private static final long serialVersionUID = -6736478110949045589L;

    /**
     * Final and handed out directly by getAddress, so callers who edit the returned object change
     * this entry in place.
     */
    private final GlobalAddress address;
    private String description;
    private Date beginTime;
    private Date endTime;
    /**
     * New entries start enabled. toDetailedString mentions the flag only when it is false.
     */
    private boolean enabled = true;

    public AddressInfoImpl()
    {
	address = new GlobalAddress();
    }

    @Override
    public GlobalAddress getAddress()
    {
	return address;
    }

    /**
     * Copies the given address into this one; XMLEncoder writes the address through this setter.
     */
    public void setAddress(GlobalAddress adr)
    {
	address.setAllFrom(adr);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanrerel.crm.AddressInfo#getDescription()
     */
    @Override
    public String getDescription()
    {
	return description;
    }

    @Override
    public Date getBeginTime()
    {
	return beginTime;
    }

    @Override
    public Date getEndTime()
    {
	return endTime;
    }

    @Override
    public boolean isEnabled()
    {
	return enabled;
    }

    @Override
    public String toString()
    {
	// A null description prints as the text "null" here, while toDetailedString falls back to
	// "[Address]".
	return getDescription() + ": " + getAddress().toString();
    }

    @Override
    public String toDetailedString()
    {
	StringBuilder sb = new StringBuilder( 
	    ((description == null) ? "[Address]" : description));
	sb.append("\n");
	sb.append(address.toDetailedString());
	
	// Short date style in the default locale. Each validity line is added only if its date is set,
	// so an entry with just a begin time ends with "valid since …" and nothing more.
	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
	if (beginTime != null)
	{
	    sb.append("\nvalid since " + df.format(beginTime));
	}
	if (endTime != null)
	{
	    sb.append("\nvalid until " + df.format(endTime));
	}
	if (!enabled)
	{
	    sb.append("\nnot enabled");
	}
	return sb.toString();
    }

    /**
     * True only when the entry is enabled and the end time is missing or still in the future. The
     * begin time is never checked. Example: enabled with an end time of yesterday gives false.
     */
    public boolean isAvailable()
    {
	if (!isEnabled())
	{
	    return false;
	}
	Date date = getEndTime();
	return isEnabled() && ((date == null) || date.after(new Date()));
    }

    @Override
    public synchronized void setAllFrom(AddressInfo ai)
    {
	// Copies the address content rather than the reference, so objects got earlier from getAddress
	// stay current. The Date references are assigned as they are, not cloned.
	address.setAllFrom(ai.getAddress());
	setDescription(ai.getDescription());
	setEnabled(ai.isEnabled());
	setBeginTime(ai.getBeginTime());
	setEndTime(ai.getEndTime());
    }

    @Override
    public synchronized void setEnabled(boolean flag)
    {
	enabled = flag;
    }

    public synchronized void setBeginTime(Date beginTime)
    {
	this.beginTime = beginTime;
    }

    public synchronized void setEndTime(Date endTime)
    {
	this.endTime = endTime;
    }

    public synchronized void setDescription(String description)
    {
	this.description = description;
    }
    
    @Override
    public void exportXML(OutputStream out) throws IOException
    {
	XMLEncoder encoder = new XMLEncoder(out);
	// Delegates are registered before writeObject so the encoder uses them for those classes.
	// close flushes the output and closes the stream it was given.
	for (Map.Entry<Class<?>, PersistenceDelegate> me :
	    GlobalAddress.getPersistenceDelegates().entrySet())
	{
	    encoder.setPersistenceDelegate(me.getKey(), me.getValue());
	}
	encoder.writeObject(this);
	encoder.close();
    }

    @Override
    public void importXML(InputStream source) throws SAXException, IOException
    {
	// The input is passed through XmlHelper.checkBeanXML with a list of classes (this class,
	// GlobalAddress, Date) and method names before decoding, and this object is given as the
	// decoder owner. A root object that is not an AddressInfo causes a ClassCastException before
	// anything is copied.
	XMLDecoder decoder = new XMLDecoder(XmlHelper.checkBeanXML(source,
	    GlobalAddress.getXMLClasses(getClass(), GlobalAddress.class, Date.class), "put", "unmodifiableMap", "getTimeZone"), this);
	AddressInfo ai = (AddressInfo) decoder.readObject();
	decoder.close();
	setAllFrom(ai);
    }
}
