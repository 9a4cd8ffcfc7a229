package com.lanrerel.db;

import com.lanrerel.util.Filter;

import java.util.Arrays;
import java.util.List;

/**
 * This class is used to represent enums as a DBStore. It must only be used to
 * wrap <code>enum</code> classes that are DBEntries. Delete, update and insert
 * operations are denied and generateNewID() etc. throw an
 * <code>UnsupportedOperationException</code>.
 * 
 * @param <T> the enum type
 */
public class EnumDBStore<T extends Enum<?> & DBEntry> extends AbstractDBClassStore<T> {

	public EnumDBStore(Database<?> db, Class<T> type) {
		super(db, type);
	}

	@Override
	public boolean deleteEntry(Object id) throws DatabaseException {
		// Write operations are vetoed with DBAccessDeniedWarning, while ID generation and
		// insertAsNew throw UnsupportedOperationException.
		throw new DBAccessDeniedWarning("operation not allowed for this read-only store");
	}

	@Override
	public void insert(T entry) throws DatabaseException {
		throw new DBAccessDeniedWarning("operation not allowed for this read-only store");
	}

	@Override
	public Object generateNewID() throws DatabaseException,
			UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object insertAsNew(T entry) throws DatabaseException,
			UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void update(T entry) throws DatabaseException {
		throw new DBAccessDeniedWarning("operation not allowed for this read-only store");		
	}

	@Override
	public DBEnumeration<T> fetch(Filter<? super T> filter) throws DatabaseException {
		// Entries are exactly the enum constants, in declaration order. A non-enum class would
		// yield null here.
		List<T> list = Arrays.asList(getEntryClass().getEnumConstants());
		return AbstractDBEnumeration.filter(AbstractDBEnumeration.wrap(list.iterator()), filter);
	}
}
