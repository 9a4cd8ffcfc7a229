/*
 * Stores mail messages as database rows and rebuilds them. On write, the whole message is
 * serialised into the CONTENT column. Each other Topic is written only when the mapping gives it a
 * column. On read, only CONTENT is loaded: it becomes a plain MessageEntry, which createEntry then
 * turns into the configured entry class. Before any store, the base checks run first and then the
 * entry's own check, with both kinds of failure turned into database exceptions.
 */
package com.lanrerel.net.mail;

import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.IDFactory;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.sql.BaseRowMapper;
import com.lanrerel.sql.MappingInfo;
import com.lanrerel.sql.RowItem;
import com.lanrerel.util.Misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

public class MessageEntryMapper<M extends MessageEntry> extends BaseRowMapper<M> {

    /**
     * Each constant names a column role. CONTENT is always written. Every other topic is derived
     * from the message and written only when it is mapped.
     */
    public static enum Topic {

        CONTENT, SENT, SUBJECT, FROM, SIZE, ATTACHMENT_COUNT, TO, CC, BCC, RECIPIENTS, CONTENT_TYPE, FOLDER, HASH
    }

    /**
     * Only CONTENT is mapped here, so no other topic column is written through this constructor.
     * The null check on type runs after the superclass has already received it.
     */
    public MessageEntryMapper(Database<Connection> db, String tableName, String idColumn, String contentColumn, Class<M> type, IDFactory idFactory) throws DatabaseException {
        super(db, tableName, idColumn, idColumn, idFactory, type);
        if (type == null) {
            throw new NullPointerException("no type given");
        }
        setTopic(Topic.CONTENT, contentColumn);
    }

    public MessageEntryMapper(Database<Connection> db, MappingInfo mi, Class<M> type) throws DatabaseException {
        // Delegates with a null IDFactory.
        this(db, mi, null, type);
    }

    public MessageEntryMapper(Database<Connection> db, MappingInfo mi, IDFactory idFactory, Class<M> type) throws DatabaseException {
        // The cast to Object[] makes the topic array itself the varargs argument, so every Topic
        // constant is offered to the mapping info.
        super(db, mi, idFactory, type, (Object[]) Topic.values());
        if (type == null) {
            throw new NullPointerException("no type given");
        }
    }

    protected M createEntry(MessageEntry entry) throws Exception {
        // Misc.create builds the configured class from the plain entry, and the cast raises
        // ClassCastException if the result is not an instance of that class.
        return getEntryClass().cast(Misc.create(getEntryClass(), entry));
    }

    protected MessageEntry createMessage(RowItem row) throws Exception {
        // Only the CONTENT column is read back. The stored SUBJECT, SIZE and other columns play no
        // part in rebuilding the message.
        Object content = getMappedValue(Topic.CONTENT, row);
        return new MessageEntry(row.getID(), sqlToJava(content, InputStream.class));
    }

    @Override
    public M instantiate(RowItem row) throws Exception {
        // Reading is two steps: build a plain MessageEntry from the row, then wrap it in the entry
        // class.
        return createEntry(createMessage(row));
    }

    @Override
    protected Map<String, Object> generateRowProperties(M entry) throws WrongDataException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            Message message = entry.unwrap();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The message is written in its full serialised form, so CONTENT holds everything
            // needed to rebuild it.
            message.writeTo(bout);
            setMappedValue(Topic.CONTENT, map, bout.toByteArray());
            if (isMappedTopic(Topic.FROM)) {
                setMappedValue(Topic.FROM, map, MessageEntry.getAddressString(message.getFrom()));
            }
            if (isMappedTopic(Topic.SENT)) {
                setMappedValue(Topic.SENT, map, message.getSentDate());
            }
            if (isMappedTopic(Topic.SUBJECT)) {
                setMappedValue(Topic.SUBJECT, map, message.getSubject());
            }
            if (isMappedTopic(Topic.SIZE)) {
                // SIZE is the byte length of that serialised form, so a message that writes 2048
                // bytes stores 2048, whatever getSize would report.
                setMappedValue(Topic.SIZE, map, bout.toByteArray().length);
            }
            if (isMappedTopic(Topic.TO)) {
                setMappedValue(Topic.TO, map, entry.getRecipientString(Message.RecipientType.TO));
            }
            if (isMappedTopic(Topic.CC)) {
                setMappedValue(Topic.CC, map, entry.getRecipientString(Message.RecipientType.CC));
            }
            if (isMappedTopic(Topic.BCC)) {
                setMappedValue(Topic.BCC, map, entry.getRecipientString(Message.RecipientType.BCC));
            }
            if (isMappedTopic(Topic.RECIPIENTS)) {
                // The cast selects the RecipientType overload with a null type. What that yields
                // is decided by MessageEntry.
                setMappedValue(Topic.RECIPIENTS, map, entry.getRecipientString((Message.RecipientType) null));
            }
            if (isMappedTopic(Topic.ATTACHMENT_COUNT)) {
                setMappedValue(Topic.ATTACHMENT_COUNT, map, entry.getAttachmentCount());
            }
            if (isMappedTopic(Topic.CONTENT_TYPE)) {
                setMappedValue(Topic.CONTENT_TYPE, map, message.getContentType());
            }
            if (isMappedTopic(Topic.FOLDER)) {
                // A message with no folder stores null; otherwise the folder's URL name is stored
                // as a string.
                setMappedValue(Topic.FOLDER, map, message.getFolder() == null ? null : message.getFolder().getURLName().toString());
            }
            if (isMappedTopic(Topic.HASH)) {
                setMappedValue(Topic.HASH, map, entry.hashContent());
            }
            return map;
        } catch (IOException ex) {
            throw new WrongDataException(ex);
        } catch (javax.mail.MessagingException ex) {
            throw new WrongDataException(ex);
        }
    }

    @Override
    public synchronized void verifyBeforeStore(M entry, boolean isInsert) throws DatabaseException, SQLException {
        super.verifyBeforeStore(entry, isInsert);
        try {
            entry.check();
        } catch (IllegalArgumentException ex) {
            throw new WrongDataException(ex);
        } catch (MessagingException ex) {
            throw new DatabaseException(ex);
        }
    }
}
