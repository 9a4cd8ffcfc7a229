/*
 * Shows mail messages as table rows with four columns: sender, subject, sent date and size. Each
 * column has an extractor that catches MessagingException and returns a placeholder value, so a
 * message that cannot be read still fills its row instead of aborting the table.
 */
package com.lanrerel.net.mail;

import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.table.PatternTableModel;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;

public class MessageTableModel extends PatternTableModel<Message> {

    private static final long serialVersionUID = 7751849887725157691L;

    public MessageTableModel() {
        addColumn("from", new PatternExtractor<Message, String>() {
            public String extractPattern(Message msg) {
                try {
                    return MessageEntry.getAddressString(msg.getFrom());
                } catch (MessagingException ex) {
                    // The error text is shown in the cell itself, so a sender that cannot be read
                    // stays visible in the row.
                    return "[Error: " + ex.getMessage() + "]";
                }
            }
        }, String.class);
        addColumn("subject", new PatternExtractor<Message, String>() {
            public String extractPattern(Message msg) {
                try {
                    return msg.getSubject();
                } catch (MessagingException ex) {
                    return "[Error: " + ex.getMessage() + "]";
                }
            }
        }, String.class);
        addColumn("sent", new PatternExtractor<Message, Date>() {
            public Date extractPattern(Message msg) {
                try {
                    return msg.getSentDate();
                } catch (MessagingException ex) {
                    // A date that cannot be read shows as epoch zero.
                    return new Date(0);
                }
            }
        }, Date.class);
        addColumn("size", new PatternExtractor<Message, Integer>() {
            public Integer extractPattern(Message msg) {
                try {
                    return msg.getSize();
                } catch (MessagingException ex) {
                    // A size that cannot be read gives -1, the same value JavaMail's getSize
                    // returns when the size is unknown.
                    return -1;
                }
            }
        }, Integer.class);
    }
}
