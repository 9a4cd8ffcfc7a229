/*
 * Gives a store of entry headers the tag operations of the taggable entries the headers are based
 * on, by forwarding every TaggableMapping call to the tag mapping of that entry store. The first
 * two constructors resolve that entry store and query its database for its TaggableMapping and
 * MappingInfo, then pass both to the last constructor, which rejects a null for either. Tag
 * tables, columns and names reported here are therefore those of the taggable entries, not of the
 * header store.
 */
package com.lanrerel.sql;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.EntryHeader;
import com.lanrerel.db.Keyword;
import com.lanrerel.db.Taggable;

import java.sql.SQLException;
import java.util.Set;

/**
 * Wraps a DBClassStore of EntryHeader<E> elements that are based on E entries. E entries are required to be Taggable elements.
 * 
 */
public class TaggableHeaderStore<T extends EntryHeader<?>> extends WrappedDBClassStoreMapping<T> implements TaggableMapping {
    private final TaggableMapping tm;
    private final MappingInfo tmi;

    /**
     * Looks up the store for the taggable type in the header store's own database.
     */
    public <E extends Taggable<?> & DBEntry> TaggableHeaderStore(DBClassStore<T> store, Class<E> groupableType) {
        this(store, store.getDatabase().getStore(groupableType));
    }

    public <E extends Taggable<?> & DBEntry> TaggableHeaderStore(DBClassStore<T> headerStore, DBClassStore<E> groupableStore) {
        this(headerStore, groupableStore.getDatabase().queryStoreForInterface(groupableStore.getEntryClass(), TaggableMapping.class),
             groupableStore.getDatabase().queryStoreForInterface(groupableStore.getEntryClass(), MappingInfo.class));
    }

    /**
     * super(headerStore) must come first, so the null check can only run after the store has been
     * wrapped.
     */
    public TaggableHeaderStore(DBClassStore<T> headerStore, TaggableMapping gm, MappingInfo groupableMappingInfo) {
        super(headerStore);
        this.tm=gm;
        this.tmi=groupableMappingInfo;
        if (gm==null || tmi==null) throw new IllegalArgumentException("insufficient mapping info");
    }

    @Override
    public void deleteTag(String group) throws SQLException {
        // Removing the links between entries and the deleted tag is left entirely to the wrapped
        // mapping.
        tm.deleteTag(group);
    }

    @Override
    public Set<? extends Keyword> getExistingTags() throws SQLException {
        return tm.getExistingTags();
    }

    @Override
    public Class<? extends Keyword> getTagType() {
        return tm.getTagType();
    }

    @Override
    public void renameTag(String oldName, String newName) throws SQLException, NullPointerException {
        tm.renameTag(oldName, newName);
    }

    @Override
    public String getTagTable() {
        return tm.getTagTable();
    }

    @Override
    public String getTagIdColumn() {
        return tm.getTagIdColumn();
    }

    @Override
    public String getGroupNameColumn() {
        return tm.getGroupNameColumn();
    }
}
