/*
 * Represents a document whose binary content and preview image live in columns of a database row
 * and are fetched lazily. Construction installs two inner retrievers. When asked for a value, each
 * one looks up the table, the ID column and its topic column through the store's MappingInfo, then
 * reads over the database connection under its current transaction. Assigning real content or an
 * image replaces those retrievers, which is what isContentSet and isImageSet detect. The store's
 * mapper writes such values to the row and then calls unsetContent and unsetImage to return to
 * lazy loading.
 */
package com.lanrerel.sql;

import com.lanrerel.db.BaseDocument;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBUtils;
import com.lanrerel.db.Database;
import com.lanrerel.db.EntryHeader;
import com.lanrerel.image.ImageHolder;
import com.lanrerel.io.BinaryData;
import com.lanrerel.io.Data;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.Task;
import com.lanrerel.util.ValueRetriever;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.Map;

public class DBDocument extends BaseDocument {
    /**
     * Header identifying a DBDocument by its ID with an optional property map; the one-argument
     * form passes null for the properties.
     */
    public static class Header extends EntryHeader<DBDocument> {
        private static final long serialVersionUID = -3855393098228909132L;

        public Header(Object id) {
            this(id, null);
        }

        public Header(Object id, Map<String, Object> properties) {
            super(DBDocument.class, id, properties);
        }
    }

    /**
     * Loads the image on demand: it resolves the table, ID column and IMAGE column for this
     * document's runtime class, then delegates to an ImageHolder retriever built on the database
     * connection and transaction. The lookup is repeated on every call.
     */
    class DBImageRetriever implements ValueRetriever<Image> {
        @Override
        public Image getRelevantValue() throws IOException {
            Database<?> db = store.getDatabase();
            MappingInfo mi = db.queryStoreForInterface(
                    DBDocument.this.getClass(), MappingInfo.class);
            Connection con = (Connection) db.getDatabaseService();
            ValueRetriever<Image> ir = ImageHolder.createRetriever(
                    new Placeholder<Connection>(con), mi.getTableName(), mi.getIDColumn(),
                    getID(), mi.getMappingForTopic(DBDocumentStore.DBColumn.IMAGE),
                    db.getTransaction());
            return ir.getRelevantValue();
        }
    }

    /**
     * Loads the content on demand in the same way, using the STREAM column, and wraps the database
     * retriever in BinaryData.
     */
    class DBContentRetriever implements ValueRetriever<InputStream> {
        @Override
        public InputStream getRelevantValue() throws IOException {
            Database<?> db = store.getDatabase();
            MappingInfo mi = db.queryStoreForInterface(
                    DBDocument.this.getClass(), MappingInfo.class);
            Connection con = (Connection) db.getDatabaseService();
            ValueRetriever<InputStream> dbRetriever = BinaryData
                    .createRetriever(new Placeholder<Connection>(con), mi.getTableName(),
                            mi.getIDColumn(), getID(),
                            mi.getMappingForTopic(DBDocumentStore.DBColumn.STREAM),
                            db.getTransaction());
            final BinaryData bd = new BinaryData(dbRetriever);
            // With preloading on, convertToByteArray runs inside the database transaction before
            // the stream is returned; with it off, the caller gets the stream of the
            // retriever-backed BinaryData directly.
            if (isPreloadContentStream()) {
                Task<Exception> task = new Task<Exception>() {
                    @Override
                    public void runTask() throws Exception {
                        bd.convertToByteArray();
                    }
                };
                DBUtils.runInTransaction(task, db.getTransaction(), false);
            }
            return bd.getInputStream();
        }
    }

    private static final long serialVersionUID = -930309789245095034L;

    /**
     * Transient, so it is not serialized with the document; both retrievers and storeContentTo
     * reach the database through it.
     */
    private transient DBClassStore<DBDocument> store;

    private boolean preloadContentStream;

    private String fileName;

    /**
     * Content preloading defaults to true.
     */
    public DBDocument(Object id, DBClassStore<DBDocument> store) {
        this(id, store, true);
    }

    public DBDocument(Object id, DBClassStore<DBDocument> store,
            boolean preloadContentStream) {
        super(id);
        this.store = store;
        this.preloadContentStream = preloadContentStream;
        // Both calls need the store assigned just above, otherwise they throw
        // IllegalStateException.
        unsetContent();
        unsetImage();
    }

    /**
     * Instantiates the store's entry class reflectively through its public (Object, DBClassStore,
     * boolean) constructor. Every subclass used with a store must declare one; a missing
     * constructor surfaces as NoSuchMethodException.
     */
    @SuppressWarnings("unchecked")
    public static <T extends DBDocument> T createDocument(Object id,
            DBClassStore<T> store, boolean preloadContentStream)
            throws IllegalArgumentException, SecurityException,
            InstantiationException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException {
        return store.getEntryClass()
                .getConstructor(Object.class, DBClassStore.class,
                        boolean.class)
                .newInstance(id, store, preloadContentStream);
    }

    public boolean isPreloadContentStream() {
        return this.preloadContentStream;
    }

    public synchronized void setPreloadContentStream(boolean flag) {
        this.preloadContentStream = flag;
    }

    // an image counts as set once the lazy database retriever has been replaced
    public boolean isImageSet() {
        return !(imageHolder.getImageRetriever() instanceof DBImageRetriever);
    }

    /**
     * Restores lazy loading, so isImageSet turns false until another image is assigned.
     */
    public void unsetImage() throws IllegalStateException {
        if (store == null) {
            throw new IllegalStateException("store not available");
        }
        imageHolder.setImageRetriever(new DBImageRetriever());
    }

    // content counts as set once the lazy database retriever has been replaced
    public boolean isContentSet() {
        return !(binaryData.unwrap() instanceof DBContentRetriever);
    }

    protected synchronized void unsetContent() throws IllegalStateException {
        if (store == null) {
            throw new IllegalStateException("store not available");
        }
        binaryData.setRetriever(new DBContentRetriever());
    }

    public synchronized String getFileName() {
        return fileName;
    }

    public synchronized void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void storeContentTo(final File file) throws IOException {
        final DBDocument me = this;
        Task<Exception> task = new Task<Exception>() {
            @Override
            public void runTask() throws Exception {
                Data.transfer(me.getContent(), new FileOutputStream(file));
            }
        };
        DBUtils.runInTransaction(task, store.getDatabase().getTransaction(), false);
    }
}
