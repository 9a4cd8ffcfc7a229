/*
 * Wraps a row mapper for database entries that carry a GlobalAddress, so the address is stored in
 * extra columns of the same row. The constructor tells the wrapped mapper which column each
 * AddressKey uses, as given by the PropertyEntryWithAddress config. instantiate fills the new
 * entry's address from the row properties. mapToRow adds the address values to the wrapped
 * mapper's properties.
 */
package com.lanrerel.crm;

import com.lanrerel.db.DBEntry;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.sql.BaseRowMapper;
import com.lanrerel.sql.RowItem;
import com.lanrerel.sql.WrappedObjectRowMapper;

import java.util.HashMap;

public class AddressableMapper<T extends Addressable & DBEntry> extends
	WrappedObjectRowMapper<T>
{
    private final PropertyEntryWithAddress addressConfig;

    public AddressableMapper(BaseRowMapper<T> mapper,
	    PropertyEntryWithAddress addressConfig)
    {
	super(mapper);
	this.addressConfig = addressConfig;
	for (AddressKey key : AddressKey.values())
	{
	    mapper.setTopic(key, addressConfig.getAddressKey(key));
	}
    }

    @Override
    public T instantiate(RowItem row) throws Exception
    {
	T entry = mapper.instantiate(row);
	addressConfig.propertiesToAddress(row.getProperties(),
		entry.getAddress());
	return entry;
    }

    @Override
    public RowItem mapToRow(T object) throws WrongDataException
    {
	RowItem ri = mapper.mapToRow(object);
	// The wrapped mapper's properties are copied into a new map so that the address values are
	// written into a separate map, which then builds the returned RowItem.
	HashMap<String, Object> map = new HashMap<String, Object>();
	map.putAll(ri.getProperties());
	addressConfig.addressToProperties(object.getAddress(), map);
	return new RowItem(ri.getTableName(), ri.getIdColumn(), ri.getID(), map);
    }
}
