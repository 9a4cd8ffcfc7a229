package com.lanrerel.db;

import java.awt.datatransfer.DataFlavor;
import java.io.Serializable;

/**
 * A <i>DBReference</i> is a light-weight representation of an
 * entry contained in a {@link DBClassStore}. It contains the
 * {@link #getReferenceID() ID} of the entry and a
 * {@link #getReferenceString() reference string} that can be
 * used e.g. in tree models to present the entry even without
 * accessing the database. Call {@link #getReferenceClass()}
 * to check the {@link DBEntry} class type this reference refers
 * to.<br />
 * <code>DBReferences</code> should be the preferable option in
 * read-only slices and for heavily relational data models. In
 * these cases, the referred entries should be accessed through
 * the associated {@link DBClassStore} only if needed. Mix-and-match
 * use of references and referred entries should be avoided.
 * </p>
 * @see DBEntry
 * @see DBClassStore
 * @see DefaultDBReference
 */
public interface DBReference extends Serializable
{
	/**
	 * Flavors for transferring one reference or an array of references without loading the
	 * entries.
	 */
	public static final DataFlavor REFERENCE_FLAVOR =
		new DataFlavor(DBReference.class, "Database Entry Reference");
	public static final DataFlavor REFERENCE_LIST_FLAVOR =
		new DataFlavor(DBReference[].class, "Database Entry Reference List");

	/**
	 * <p>Returns the ID of the referred entry.</p>
	 * @return the ID of the referred entry
	 */
	public Object getReferenceID();
	/**
	 * <p>Returns the class of referred entries.
	 * @return the type of the referred entry
	 */
	public Class<? extends DBEntry> getReferenceClass();
	/**
	 * The return string is used to cache some textual information
	 * about the referred entry. It can be used e.g. in a
	 * {@link javax.swing.tree.DefaultMutableTreeNode} to provide
	 * entry presentation without accessing the database itself as
	 * the database access is defered until the tree node's children
	 * are accessed.
	 *
	 * @return some text information about the referred entry
	 */
	public String getReferenceString();
}
