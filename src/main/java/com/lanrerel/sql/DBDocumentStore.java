/*
 * Stores DBDocument entries in a SQL table through a keyword-tagged property store. It uses a row
 * mapper that adds file name, content stream and image columns to the base document columns. When
 * a row is read, the mapper builds the document reflectively and copies only the file name;
 * content and image stay behind the document's lazy retrievers. When a document is written, only
 * content or an image that was explicitly assigned goes into the row, after which the document is
 * reset to lazy loading.
 */
package com.lanrerel.sql;

import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.IDFactory;
import com.lanrerel.db.Keyword;
import com.lanrerel.db.WrappedDBClassStore;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.image.ImageUtils;
import com.lanrerel.util.ValueRetriever;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Map;

import javax.imageio.ImageIO;

public class DBDocumentStore<T extends DBDocument> extends WrappedDBClassStore<T> {
    /**
     * Topic keys under which the mapper registers its extra columns; DBDocument's retrievers look
     * up the STREAM and IMAGE columns by these keys.
     */
    public enum DBColumn {
        FILE_NAME,
        STREAM,
        IMAGE;
    }

    public static class Mapper<T extends DBDocument>
            extends BaseDocumentMapper<T> {
        /**
         * Default column names and image format. Field initializers run after the super call and
         * before the rest of the constructor body, so setTopic below sees these values.
         */
        protected String streamColumn = "datastream";

        protected String filenameColumn = "filename";

        protected String imageColumn = "imagedata";

        protected String imageFormat = "png";

        /**
         * Passed to every document this mapper instantiates as its preload flag.
         */
        protected boolean preloadStream = true;

        public Mapper(Database<Connection> db, String tableName, String idColumn,
                String displayColumn, IDFactory idFactory,
                Class<T> type, String query) throws DatabaseException {
            super(db, tableName, idColumn, displayColumn, idFactory,
                    type, query);

            setTopic(DBColumn.STREAM, streamColumn);
            setTopic(DBColumn.FILE_NAME, filenameColumn);
            setTopic(DBColumn.IMAGE, imageColumn);

            // Collects the names for setRestrictedMappedColumns: the mapped base-document topics
            // plus the file name, display and ID columns, with duplicates dropped by the set. The
            // stream and image columns are not added here; their values are read through the
            // document's retrievers.
            HashSet<String> set = new HashSet<>();
            for (Column topic : BaseDocumentMapper.Column.values()) {
                String column = getMappingForTopic(topic);
                if (column != null)
                    set.add(column);
            }
            if (filenameColumn != null)
                set.add(filenameColumn);
            set.add(displayColumn);
            set.add(idColumn);
            setRestrictedMappedColumns(set.toArray(new String[set.size()]));
        }

        @Override
        public T instantiate(RowItem row) throws Exception {
            // Looks up the store from the database by entry class and builds the document with
            // this mapper's preload flag. The file name is cast straight from the row property, so
            // a non-String value fails with ClassCastException.
            T entry = DBDocument.createDocument(row.getID(),
                    db.getStore(getEntryClass()), preloadStream);
            String column = getMappingForTopic(DBColumn.FILE_NAME);
            if (column != null)
                entry.setFileName((String) row.getProperty(column));
            initInstance(entry, row);
            return entry;
        }

        @Override
        protected Map<String, Object> generateRowProperties(T entry)
                throws WrongDataException {
            Map<String, Object> map = super.generateRowProperties(entry);

            if (filenameColumn != null)
                map.put(filenameColumn, entry.getFileName());

            // Content goes into the row only when it was replaced on the entry; otherwise the
            // column is left out of the map. The unsetContent call afterwards makes the next save
            // skip it unless new content is assigned, and a null retriever writes null.
            if (entry.isContentSet()) {
                try {
                    ValueRetriever<? extends InputStream> retriever = entry
                            .getContentRetriever();
                    InputStream stream = (retriever == null) ? null
                            : retriever.getRelevantValue();
                    map.put(streamColumn, stream);
                    entry.unsetContent();
                } catch (IOException ex) {
                    throw new WrongDataException(ex);
                }
            }

            // The image is rendered and encoded in imageFormat, which is png by default. A null
            // image writes null bytes, and I/O failures are rethrown as WrongDataException.
            if (entry.isImageSet()) {
                byte[] bytes = null;
                try {
                    Image image = entry.getDisplayImage();
                    if (image != null) {
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        ImageIO.write(ImageUtils.renderImage(image), imageFormat, bout);
                        bytes = bout.toByteArray();
                    }
                } catch (IOException ex) {
                    throw new WrongDataException(ex);
                }
                map.put(imageColumn, bytes);
                entry.unsetImage();
            }

            return map;
        }
    }

    private ObjectRowMapper<T> mapper;

    public DBDocumentStore(Database<Connection> db,
            IDFactory idFactory, Class<T> type) throws DatabaseException {
        // Defaults: table dokumente, ID column id, display column titel, and no custom query.
        this(db, "dokumente", "id", "titel", idFactory, null, type);
    }

    public DBDocumentStore(Database<Connection> db, String tableName,
            String idColumn, String displayColumn, IDFactory idFactory,
            String query, Class<T> type) throws DatabaseException {
        this(db, new Mapper<T>(db, tableName, idColumn, displayColumn,
                idFactory, type, query), type);
    }

    public DBDocumentStore(Database<Connection> db, ObjectRowMapper<T> mapper,
            Class<T> type) {
        // Assigns the inherited store field to a SQL store that tags entries with Keyword.
        store = new TaggablePropertyEntrySQLStore<>(db, mapper, type,
                Keyword.class);
        this.mapper = mapper;
    }

    public void setRelationshipManager(RelationshipManager rm)
            throws IllegalStateException {
        // Only mappers derived from BaseDocumentMapper carry a relationship manager. The default
        // Mapper always is one, but a custom ObjectRowMapper passed to the third constructor may
        // not be.
        if (!(mapper instanceof BaseDocumentMapper<?>)) {
            throw new IllegalStateException("no appropriate mapper present");
        }
        ((BaseDocumentMapper<?>) mapper).setRelationshipManager(rm);
    }

    public RelationshipManager getRelationshipManager()
            throws IllegalStateException {
        if (!(mapper instanceof BaseDocumentMapper<?>)) {
            throw new IllegalStateException("no appropriate mapper present");
        }
        return ((BaseDocumentMapper<?>) mapper).getRelationshipManager();
    }
}
