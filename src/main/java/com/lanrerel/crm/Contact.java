package com.lanrerel.crm;

import com.lanrerel.db.DBEntry;
import com.lanrerel.image.Imageable;
import com.lanrerel.util.DetailedString;
import com.lanrerel.util.Enabled;
import com.lanrerel.util.LifeCycleObject;

import java.util.List;

/**
 * Definition of an entity of a contact that can be represented as a business
 * card. <br>
 */
public interface Contact extends
			  DBEntry,
			  Addressable,
			  DetailedString,
			  LifeCycleObject,
			  Imageable,
			  Enabled
{
    /**
     * Returns the name of this contact of anything else that makes identifying
     * this object as a whole easy.
     * 
     * @return the name of this contact
     */
    public String getContactName();

    /**
     * Return possible notes for this contact.
     * 
     * @return notes on this contact
     */
    public String getContactNotes();

    /**
     * An entity can have more than one address which are "local" addressed to
     * the main address in the interface. Entities that have a home-address and
     * a company-address are typical examples of that.
     * 
     * @return all additional addresses of this entity or {@code null} if this
     *         entity has only one address
     */
    public List<? extends AddressInfo> getMoreAddresses();

    /**
     * Adds the given address as an additional address at the requested index to
     * this contact business-card entry. This should be an address that appears
     * "locally" to the people who are reading this contact. This address is
     * then an additional address besides the main address of the interface.
     * 
     * @param ai
     *            the address to add
     * @param index
     *            the index in the list where to put in into
     * @throws IndexOutOfBoundsException
     *             if the index is out of range (
     *             <tt>index &lt; 0 || index &gt; size()</tt>)
     * @throws UnsupportedOperationException
     *             if the {@code add} operation is is not supported by this list
     */
    public void add(AddressInfo ai, int index) throws IndexOutOfBoundsException,
	    UnsupportedOperationException;

    /**
     * Removes the address at the given index from this contact business-card
     * entity. This can only be done for additional addresses and not for the
     * main address of this interface.
     * 
     * @param index
     *            the requested index in the list of additional addresses
     * 
     * @return the removed address
     * @throws IndexOutOfBoundsException
     *             if the index is out of range (
     *             <tt>index &lt; 0 || index &gt;= size()</tt>)
     * @throws UnsupportedOperationException
     *             if the {@code remove} operation is is not supported by this
     *             list
     */
    public AddressInfo removeAddress(int index)
	    throws IndexOutOfBoundsException, UnsupportedOperationException;
}
