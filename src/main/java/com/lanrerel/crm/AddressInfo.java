package com.lanrerel.crm;

import com.lanrerel.util.DetailedString;
import com.lanrerel.util.Enabled;
import com.lanrerel.util.LifeCycleObject;

/**
 * Interface to an address with description and additional life-cycle
 * information.
 */
public interface AddressInfo extends Addressable, LifeCycleObject, Enabled,
                                     DetailedString
{
    /**
     * Returns a descriptive text that gives a description of the address.
     * 
     * @return a short description of the address
     */
    public String getDescription();
}
