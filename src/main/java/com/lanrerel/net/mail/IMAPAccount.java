/*
 * Holds the settings of one IMAP account (host, user, password and extra mail properties) together
 * with a javax.mail Session built from those properties. The Session is transient: the constructor
 * builds it and readObject rebuilds it after deserialization. getConnectedStore gives a connected
 * Store, and getInboxEmails reads the inbox on a background thread into an IteratorQueue the
 * caller consumes. The static folder helpers walk a store's folder tree. equals and hashCode
 * compare host, password, properties and user.
 */
package com.lanrerel.net.mail;

import com.lanrerel.ThirdParty;
import com.lanrerel.util.IteratorQueue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

@ThirdParty("javax.mail")
public class IMAPAccount implements Serializable {
    
    private static final long serialVersionUID = 1366713060043643929L;
    /**
     * Public and non-final, and read on every getStore call, so assigning it changes the protocol
     * for all accounts.
     */
    public static String PROTOCOL = "imap";
    public static String INBOX = "INBOX";
    private String host;
    private String user;
    private String password;
    /**
     * Filled with a copy of the caller's entries, so later changes to the caller's Properties
     * object do not reach this account.
     */
    private final Properties props = new Properties();
    private transient Session session;
    
    public IMAPAccount(String host, String user, String password)
    {
        this(host, user, password, null);
    }
    
    public IMAPAccount(String host, String user, String password, Properties props)
    {
        this.host = host;
        this.user = user;
        this.password = password;
        
        if(props != null)
        {
            this.props.putAll(props);
        }
        
        initSession();
    }
    
    /**
     * Returns the live object. initSession builds a new Session from its current contents.
     */
    public Properties getProperties()
    {
        return props;
    }
    
    public synchronized void initSession()
    {
        session = Session.getInstance(props);
    }
    
    /**
     * Without rebuilding here, a deserialized account would have a null session and both
     * getConnectedStore and getInboxEmails would throw.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        initSession();
    }
    
    public Session getSession()
    {
        return session;
    }
    
    /**
     * The returned store is already connected, and the caller owns it and must close it.
     */
    public Store getConnectedStore() throws MessagingException
    {
        Store store = null;
    
        store = session.getStore(PROTOCOL);
        store.connect(host, user, password);

        return store;
    }
    
    /**
     * Reads the inbox messages in a background thread and feeds them into the returned queue.
     */
    public IteratorQueue<Email> getInboxEmails() {
        // The queue starts empty and is filled by the thread as messages are read.
        final IteratorQueue<Email> queue = new IteratorQueue<Email>(new Email[0]);

        Thread t = new Thread() {
            @Override
            public void run() {
                Store store = null;
                Folder folder = null;
                
                try {
                    store = session.getStore(PROTOCOL);
                    store.connect(host, user, password);
                    folder = store.getFolder(INBOX);
                    // Each message is wrapped in an Email while the folder is still open, because
                    // the finally block closes the folder and the store once the loop ends.
                    folder.open(Folder.READ_ONLY);
                    Message[] messages = folder.getMessages();
                    
                    for (Message msg : messages) {
                        // A consumer that closes the queue early stops the reading after the
                        // current message.
                        if(queue.isClosed())
                        {
                            break;
                        }
                        
                        queue.add(new Email(msg));
                    }
                    
                    queue.close();
                } catch (Exception ex) {
                    // The failure is stored on the queue before it is closed, so the consumer can
                    // find it once the queue ends.
                    queue.setException(ex);
                    queue.close();
                } finally {
                    if (folder != null) {
                        try {
                            folder.close(false);
                        } catch (MessagingException ignore) {
                        }
                    }
                    
                    if (store != null) {
                        try {
                            store.close();
                        } catch (MessagingException ignore) {
                        }
                    }
                }
            }
        };

        t.start();
        return queue;
    }

    /**
     * The result excludes the default folder itself and lists folders depth-first, each followed
     * by its descendants. For example, a default folder holding A (with child A1) and B yields [A,
     * A1, B].
     */
    public static ArrayList<Folder> listAllFolders(Store store)
            throws MessagingException {
        Folder defaultFolder = store.getDefaultFolder();
        assert defaultFolder.getParent() == null;

        ArrayList<Folder> list = new ArrayList<Folder>();
        addFoldersFor(defaultFolder, list);
        return list;
    }

    public static void addFoldersFor(Folder folder, ArrayList<Folder> list)
            throws MessagingException {
        for (Folder f : folder.list()) {
            list.add(f);
            addFoldersFor(f, list);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((host == null) ? 0 : host.hashCode());
        result = prime * result
                + ((password == null) ? 0 : password.hashCode());
        result = prime * result + ((props == null) ? 0 : props.hashCode());
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final IMAPAccount other = (IMAPAccount) obj;
        if (host == null) {
            if (other.host != null)
                return false;
        } else if (!host.equals(other.host))
            return false;
        if (password == null) {
            if (other.password != null)
                return false;
        } else if (!password.equals(other.password))
            return false;
        if (props == null) {
            if (other.props != null)
                return false;
        } else if (!props.equals(other.props))
            return false;
        if (user == null) {
            if (other.user != null)
                return false;
        } else if (!user.equals(other.user))
            return false;
        return true;
    }

    
}
