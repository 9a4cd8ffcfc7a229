package com.lanrerel.crm;

/**
 * Interface for all objects that can be addressable. <br>
 * Addresses can be used as a convenient way of storing contact information with
 * different categories like e-mail address, snail mail, IMs, GPS, IDs and all
 * the other stuff. Addressable objects can be also kept within a
 * <CODE>PropertyEntry</CODE> object so that every type of contact information
 * can previously be stored. <br>
 * 
 * @see GlobalAddress
 */
public interface Addressable
{
    /**
     * Returns a direct reference to the address of this object. <br>
     * Returns a reference to the address object so that the content can be
     * changed in place without the need to do a copy.
     * 
     * @return a direct reference to the address of this object.
     */
    public GlobalAddress getAddress();
}
