package com.lanrerel.net.mail;

import com.lanrerel.Settings;
import com.lanrerel.ThirdParty;
import com.lanrerel.cddb.ArgumentParser;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.io.MyFile;
import com.lanrerel.io.XMLSerializable;
import com.lanrerel.util.DetailedString;
import com.lanrerel.util.Forgeable;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Monitor;
import com.lanrerel.util.Processor;
import com.lanrerel.util.XmlHelper;
import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;
import com.lanrerel.util.logging.LoggerProvider;
import com.sun.mail.pop3.POP3Message;
import com.sun.mail.smtp.SMTPTransport;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.xml.sax.SAXException;

/**
 * Interface to handle an email account. Used to easily retrieve and send emails.
 * (see {@link #receiveEmails(boolean)})
 */
@ThirdParty("javax.mail")
public class POP3Account implements Forgeable<POP3Account>, Iterable<Message>, LoggerProvider {
    /**
     * Settings for {@link POP3Account}
     * @see POP3Account#POP3Account(com.lanrerel.net.mail.POP3Account.Config) 
     */
    static public class Config implements Serializable, DetailedString, XMLSerializable, Forgeable<Config> {
        private static final long serialVersionUID = -1200801866945206174L;

        /**
         * Name of POP3 server (for processing received emails)
         */
        public String  pop3Server;

        /**
         * Account user name for receiving emails
         */
        public String  user;

        /**
         * Account user password for receiving emails
         */
        public String  password;

        /**
         * SMTP server address (for sending emails)
         */
        public String  smtpServer;
        /**
         * SMTP user name (usually same as {@link #user})
         */
        public String  smtpUser;
        /**
         * SMTP password (usually same as {@link #password})
         */
        public String  smtpPassword;
        /**
         * SMTP server port (defaults to 25)
         */
        public int smtpPort = 25;
        /**
         * use SSL for SMTP server
         */
        public boolean smtpOverSSL;
        /**
         * Email account for sender address
         */
        public String  from;
        /**
         * Server requires authentication for email sending
         */
        public boolean authentication;
        /**
         * Access inbox before sending email
         */
        public boolean accessInboxBeforeSend;
        /**
         * Require start TLS when sending an email
         */
        public boolean requireTLS;
        /**
         * Turn debug output on or off
         */
        public boolean debug;

        @Override
        public String toDetailedString() {
            StringBuilder sb = new StringBuilder(toString());
            for (Field field : getClass().getFields()) {
                sb.append("\n" + field.getName() + ": ");
                try {
                    sb.append(field.get(this));
                } catch (Exception ex) {
                    sb.append(ex.toString());
                }
            }

            return sb.toString();
        }
        
        @Override
        public void exportXML(OutputStream out) throws IOException {
            XMLEncoder encoder = new XMLEncoder(out);
            encoder.writeObject(this);
            encoder.close();
        }

        @Override
        public void importXML(InputStream source) throws SAXException, IOException, ClassCastException {
            XMLDecoder decoder = new XMLDecoder(XmlHelper.checkBeanXML(source, Collections.singletonList(Config.class), "getField", "set"));
            Config s = (Config) decoder.readObject();
            decoder.close();
            setAllFrom(s);
        }

        @Override
        public void setAllFrom(Config s) throws NullPointerException, IllegalArgumentException {
            pop3Server = s.pop3Server;
            user = s.user;
            password = s.password;
            smtpServer = s.smtpServer;
            smtpUser = s.smtpUser;
            smtpPassword = s.smtpPassword;
            smtpPort = s.smtpPort;
            smtpOverSSL = s.smtpOverSSL;
            from = s.from;
            authentication = s.authentication;
            accessInboxBeforeSend = s.accessInboxBeforeSend;
            requireTLS = s.requireTLS;
            debug = s.debug;            
        }
        
        /**
         * Load configuration from a set of properties. 
         * @param props
         * @param prefix A prefix that will be put in front of the each key when retrieving the value 
         * @throws NullPointerException
         * @throws IllegalArgumentException 
         */
        public void loadFromProperties (Map<?,?> props, String prefix) throws NullPointerException, IllegalArgumentException {
            pop3Server = (String) props.get(prefix+"pop3Server");
            user = (String) props.get(prefix+"user");
            password = (String) props.get(prefix+"password");
            smtpServer = (String) props.get(prefix+"smtpServer");
            smtpUser = (String) props.get(prefix+"smtpUser");
            smtpPassword = (String) props.get(prefix+"smtpPassword");
            smtpOverSSL = Settings.isValueTrue(props.get(prefix+"smtpOverSSL"));
            requireTLS = Settings.isValueTrue(props.get(prefix+"requireTLS"));
          smtpPort = number(props.get(prefix+"smtpPort"), 25);            
            from = (String) props.get(prefix+"from");
            authentication = Settings.isValueTrue(props.get(prefix+"authentication"));
            accessInboxBeforeSend = Settings.isValueTrue(props.get(prefix+"accessInboxBeforeSend"));
          debug = Settings.isValueTrue(props.get(prefix+"debug"));
        }

        private int number (Object obj, int defaultNumber)  {
          if (obj instanceof Number) return ((Number) obj).intValue();

          try {
            return Integer.parseInt(obj.toString());
          } catch (Exception ex) {
            return defaultNumber;
          }
        }

        @Override
        public int hashCode() {
          int prime = 31;
          int result = 1;
          result = prime * result + (accessInboxBeforeSend ? 1231 : 1237);
          result = prime * result + (authentication ? 1231 : 1237);
          result = prime * result + (debug ? 1231 : 1237);
          result = prime * result + ((from == null) ? 0 : from.hashCode());
          result = prime * result + ((password == null) ? 0 : password.hashCode());
          result = prime * result + ((pop3Server == null) ? 0 : pop3Server.hashCode());
          result = prime * result + (requireTLS ? 1231 : 1237);
          result = prime * result + (smtpOverSSL ? 1231 : 1237);
          result = prime * result + ((smtpPassword == null) ? 0 : smtpPassword.hashCode());
          result = prime * result + smtpPort;
          result = prime * result + ((smtpServer == null) ? 0 : smtpServer.hashCode());
          result = prime * result + ((smtpUser == null) ? 0 : smtpUser.hashCode());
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
          Config other = (Config) obj;
          if (accessInboxBeforeSend != other.accessInboxBeforeSend)
            return false;
          if (authentication != other.authentication)
            return false;
          if (debug != other.debug)
            return false;
          if (from == null) {
            if (other.from != null)
              return false;
          } else if (!from.equals(other.from))
            return false;
          if (password == null) {
            if (other.password != null)
              return false;
          } else if (!password.equals(other.password))
            return false;
          if (pop3Server == null) {
            if (other.pop3Server != null)
              return false;
          } else if (!pop3Server.equals(other.pop3Server))
            return false;
          if (requireTLS != other.requireTLS)
            return false;
          if (smtpOverSSL != other.smtpOverSSL)
            return false;
          if (smtpPassword == null) {
            if (other.smtpPassword != null)
              return false;
          } else if (!smtpPassword.equals(other.smtpPassword))
            return false;
          if (smtpPort != other.smtpPort)
            return false;
          if (smtpServer == null) {
            if (other.smtpServer != null)
              return false;
          } else if (!smtpServer.equals(other.smtpServer))
            return false;
          if (smtpUser == null) {
            if (other.smtpUser != null)
              return false;
          } else if (!smtpUser.equals(other.smtpUser))
            return false;
          if (user == null) {
            if (other.user != null)
              return false;
          } else if (!user.equals(other.user))
            return false;
          return true;
        }
    }

    /**
     * Logs connection and transport events.
     */
    class InternalListener implements ConnectionListener, TransportListener {
        public void closed(ConnectionEvent ev) {
            logger.log(this, Level.FINER, "closed", ev);
        }

        public void disconnected(ConnectionEvent ev) {
            logger.log(this, Level.FINER, "disconnected", ev);
        }

        public void opened(ConnectionEvent ev) {
            logger.log(this, Level.FINER, "opened", ev);
        }

        public void messageDelivered(TransportEvent ev) {
            logger.log(this, Level.FINER, "messageDelivered", ev);
        }

        public void messageNotDelivered(TransportEvent ev) {
            logger.log(this, Level.FINER, "messageNotDelivered", ev);
        }

        public void messagePartiallyDelivered(TransportEvent ev) {
            logger.log(this, Level.FINER, "messagePartiallyDelivered", ev);
        }
    }

    private boolean                      debug                                                     = false;
    private String                       pop3Server;
    private String                       user;
    private transient String             password;
    private String                       smtpUser;
    private transient String             smtpPassword;
    private String                       smtpServer;
    private int                          smtpPort                                                  = 25;
    private boolean                      smtpOverSSL;
    private boolean                      authentication;
    private boolean                      accessInboxBeforeSend                                     = false;
    private boolean                      requireTLS                                                = false;
    private boolean                      abort                                                     = false;
    private final Logger                 logger                                                    = new Logger();
    private Properties                   props;
    private Session                      session;
    private SMTPTransport                transport;
    private Store                        store;
    private InternalListener             listener                                                  = new InternalListener();
    final private Vector<Email.Header>   headers                                                   = new Vector<Email.Header>();
    private String                       from;
    private Processor<Message, ? extends Exception>     processor;

    /**
     * Creates an EmailAccount object. Settings can be used to send emails to the account itself.
     */
    public POP3Account() throws NoSuchProviderException, AddressException {
        this(null, null, null, null, "from@email.com", false);
    }
    
    /**
     * Creates a POP3Account from a properties file.
     * 
     * @param configFile
     * @throws IOException
     * @throws NoSuchProviderException
     * @throws AddressException
     */
    public POP3Account(File configFile) throws IOException, NoSuchProviderException, AddressException {
        this(new MyFile(configFile).loadProperties());
    }    
    
    /**
     * Creates a POP3Account from the properties. Same as POP3Account(props, "")
     * @param props
     * @throws NoSuchProviderException
     * @throws AddressException
     */
    public POP3Account(Properties props) throws NoSuchProviderException, AddressException {
        this(props, "");
    }
    
    /**
     * Creates a POP3Account from properties.
     * The properties have to provide the keys: pop3Server, smtpServer, user, password, from
     * and optionally authentication, each prefixed with the given key prefix.
     * @param props
     * @throws NoSuchProviderException
     * @throws AddressException
     */
    public POP3Account(Properties props, String keyPrefix) throws NoSuchProviderException, AddressException {
      this(props.getProperty(keyPrefix+"pop3Server"), 
           props.getProperty(keyPrefix+"smtpServer"),
           props.getProperty(keyPrefix+"user"),
           props.getProperty(keyPrefix+"password"),
           props.getProperty(keyPrefix+"from"),
           "true".equals(props.getProperty(keyPrefix+"authentication", "false")));
    }

    /**
     * Creates a POP3Account.
     */
    public POP3Account(String pop3Server, String smtpServer, String user, String password,
            String from, boolean authentication) throws NoSuchProviderException, AddressException {
        this(pop3Server, smtpServer, user, password, from, authentication, null);
    }

    /**
     * Creates a POP3Account.
     */
    public POP3Account(String pop3Server, String smtpServer, String user, String password,
            String from, boolean authentication, Logger logger) throws NoSuchProviderException, AddressException {
        if (logger != null) this.logger.setAllFrom(logger);
        this.pop3Server = pop3Server;
        this.smtpServer = smtpServer;
        this.user = user;
        this.smtpUser = user;
        this.password = password;
        this.smtpPassword = password;
        Email.validateAddressLine(from);
        this.from = from;
        this.authentication = authentication;
        initSession();
    }

    /**
     * Create an {@link POP3Account} from the provided configuration
     * @param config
     * @throws NoSuchProviderException
     * @throws AddressException 
     */
    public POP3Account(Config config) throws NoSuchProviderException, AddressException {
        init (config);
    }

    @Override
    public synchronized void setAllFrom(POP3Account account) {
        try {
            init(account.getSettings());
        } catch (NoSuchProviderException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Initializes account with the given Settings
     * @param settings 
     */
    public synchronized void init (Config settings) throws NoSuchProviderException {
        pop3Server = settings.pop3Server;
        user = settings.user;
        password = settings.password;
        smtpServer = settings.smtpServer;
        smtpUser = settings.smtpUser;
        smtpPassword = settings.smtpPassword;
        smtpPort = settings.smtpPort;
        smtpOverSSL = settings.smtpOverSSL;
        smtpPort = settings.smtpPort;
        debug = settings.debug;
        accessInboxBeforeSend = settings.accessInboxBeforeSend;
        authentication = settings.authentication;
        requireTLS = settings.requireTLS;
        from = settings.from;

        if (smtpUser == null) smtpUser = user;
        if (smtpPassword == null) smtpPassword = password;
        if (smtpServer == null) smtpServer = pop3Server;

        initSession();
        logger.log(this, Level.FINE, "new settings applied");
    }

    /**
     * Retrieves Settings object for the POP3Account.
     * @return 
     */
    public synchronized Config getSettings() {
        Config s = new Config();
        s.pop3Server = pop3Server;
        s.user = user;
        s.password = password;
        s.smtpServer = smtpServer;
        s.smtpUser = smtpUser;
        s.smtpPassword = smtpPassword;
        s.smtpPort = smtpPort;
        s.smtpOverSSL = smtpOverSSL;
        s.accessInboxBeforeSend = accessInboxBeforeSend;
        s.authentication = authentication;
        s.from = from;
        s.debug = debug;
        s.requireTLS = requireTLS;

        return s;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Raw access to the Transport to the email account.
     */
    public SMTPTransport getTransport() {
        return transport;
    }

    public synchronized void initSession() throws NoSuchProviderException {
        synchronized (getClass()) {
            if (System.getProperty("mail.mime.charset") == null) System.setProperty("mail.mime.charset", "iso-8859-1");

            props = new Properties(System.getProperties());
            if (smtpServer != null) props.put("mail.smtp.host", smtpServer);
            if (pop3Server != null) props.put("mail.pop3.host", pop3Server);
            props.put("mail.smtp.auth", authentication ? "true" : "false");
            props.put("mail.smtp.port", smtpPort);

            if (smtpOverSSL) {
                props.put("mail.smtp.socketFactory.port", smtpPort);
                props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            }

            if (user != null) props.put("mail.user", user);

            session = Session.getInstance(props, null);
            session.setDebug(debug);
            props.put("mail.debug", debug ? "true" : "false");
            if (transport != null) try {
                transport.close();
            } catch (MessagingException ignore) {}
            transport = (SMTPTransport) session.getTransport("smtp");
            transport.setRequireStartTLS(requireTLS);
            transport.addConnectionListener(listener);
            transport.addTransportListener(listener);
            if (store != null) try {
                store.close();
            } catch (MessagingException ignore) {}
            store = session.getStore("pop3");
            store.addConnectionListener(listener);
        }
    }

    /**
     * Require start TLS when sending an email
     */
    public synchronized void setRequireStartTLS(boolean flag) throws NoSuchProviderException {
        requireTLS = flag;
        initSession();
        logger.log(this, Level.FINE, "requireTLS changed to: " + flag);
    }

    public boolean isRequireStartTLS() {
        return requireTLS;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public synchronized void setSmtpPort(int smtpPort) throws NoSuchProviderException {
        this.smtpPort = smtpPort;
        initSession();
        logger.log(this, Level.FINE, "smtpPort changed to: " + smtpPort);
    }

    public boolean isSmtpOverSSL() {
        return smtpOverSSL;
    }

    public synchronized void setSmtpOverSSL(boolean smtpOverSSL) throws NoSuchProviderException {
        this.smtpOverSSL = smtpOverSSL;
        initSession();
        logger.log(this, Level.FINE, "smtpOverSSL changed to: " + smtpOverSSL);
    }

    /**
     * Returns debug mode of the email account in use.
     * 
     */
    public boolean getDebug() {
        return debug;
    }

    /**
     * Sets the debug mode.
     * 
     * @param flag
     *            The new debug mode.
     */
    public synchronized void setDebug(boolean flag) throws NoSuchProviderException {
        debug = flag;
        initSession();
    }

    /**
     * Returns the name of the pop3 server
     * 
     * @return The name of the pop3 server
     */
    public String getPop3Server() {
        return pop3Server;
    }

    /**
     * Sets the name of the pop3 server.
     * 
     * @param pop3Server
     *            The name of the pop3 server
     */
    public synchronized void setPop3Server(String pop3Server) throws NoSuchProviderException {
        this.pop3Server = pop3Server;
        initSession();
        logger.log(this, Level.FINE, "pop3Server changed to: " + pop3Server);
    }

    /**
     * Returns the name of the smtp server
     * 
     * @return The name of the smtp server
     */
    public String getSmtpServer() {
        return smtpServer;
    }

    /**
     * Sets the name of the smtp server.
     * 
     * @param smtpServer
     *            The name of the smtp server
     */
    public synchronized void setSmtpServer(String smtpServer) throws NoSuchProviderException {
        this.smtpServer = smtpServer;
        initSession();
        logger.log(this, Level.FINE, "smtpServer changed to: " + smtpServer);
    }

    /**
     * Returns the user name
     * 
     * @return The user name
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets the user name. Changes the smtp authentication name as well.
     * 
     * @param user
     *            The new user name
     */
    public synchronized void setUser(String user) throws NoSuchProviderException {
        this.user = user;
        smtpUser = user;
        initSession();
        logger.log(this, Level.FINE, "user changed to: " + user);
    }

    public synchronized void setSmtpUser(String smtpUser) throws NoSuchProviderException {
        this.smtpUser = smtpUser;
        initSession();
        logger.log(this, Level.FINE, "smtpUser changed to: " + smtpUser);
    }

    /**
     * Returns the password of the email account.
     * 
     * @return The password of the email account.
     */
    public String getPassword() {
        return password;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    /**
     * Sets password. Changes the smtp authentication password as well.
     * 
     * @param pwd
     *            The new password.
     */
    public synchronized void setPassword(char[] pwd) {
        setPassword(new String(pwd));
    }

    /**
     * Sets password. Changes the smtp authentication password as well.
     * 
     * @param password
     *            The new password.
     */
    public synchronized void setPassword(String password) {
        this.password = password;
        smtpPassword = password;
        logger.log(this, Level.FINE, "password changed to: [value hidden]");
    }

    public synchronized void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
        logger.log(this, Level.FINE, "password changed to: [value hidden]");
    }

    /**
     * @return the "from" email address.
     */
    public String getFrom() {
        return from;
    }

    /**
     * Sets "from" email address
     * 
     * @param from
     *            The new "from" email address
     */
    public void setFrom(String from) throws AddressException {
        Email.validateAddressLine(from);
        this.from = from;
        logger.log(this, Level.FINE, "from changed to: " + from);
    }

    /**
     * Returns authentication flag.
     * 
     */
    public boolean getAuthentication() {
        return authentication;
    }

    /**
     * Sets authentication flag. When true authentication is needed to send emails.
     * 
     * @param flag
     *            The new authentication flag.
     */
    public synchronized void setAuthentication(boolean flag) throws NoSuchProviderException {
        authentication = flag;
        initSession();
        logger.log(this, Level.FINE, "authentication set to: " + flag);
    }

    /**
     * Headers that are set on text messages created by this account.
     * 
     */
    public Vector<Email.Header> getHeaders() {
        return headers;
    }

    /**
     * Returns Logger of the EmailAccount.
     * 
     * @return Logger
     */
    public Logger getLogger() {
        return logger;
    }
    
    /**
     * @param flag
     *            If true the connection to the inbox is established before a
     *            send attempt.
     */
    public void setAccessInboxBeforeSend(boolean flag) {
        accessInboxBeforeSend = flag;
    }

    public boolean getAccessInboxBeforeSend() {
        return accessInboxBeforeSend;
    }

    /**
     * Retrieves all emails from the inbox.
     * To obtain messages in their original format use {@link #receiveMessages()}. 
     * 
     * @param removeFromServer
     *            If true all downloaded messages are deleted from the pop3
     *            server.
     * @return All emails downloaded.
     */
    public synchronized Email[] receiveEmails(boolean removeFromServer) throws MessagingException, IOException {
        Message[] msg = receiveMessages();
        Email[] email = new Email[msg.length];

        for (int i = 0; i < msg.length; i++) {
            email[i] = extractEmail(msg[i]);

            if (removeFromServer) expungePop3Message(msg[i]);

            logger.log(this, Level.FINE, "downloaded email; subject: " + email[i].getSubject(), email[i]);
        }

        if (msg.length > 0) {
            Folder folder = msg[0].getFolder();
            Store s = folder.getStore();

            // closing the folder with expunge removes the flagged messages
            if (removeFromServer) folder.close(true);
            s.close();
        }

        logger.log(this, Level.NORMAL, msg.length + " messages downloaded", toString());
        return email;
    }

    synchronized public boolean delete (Email email) throws MessagingException {
        return delete(email.getMessageID());
    }

    synchronized public boolean delete (Message msg) throws MessagingException {
        return delete(((MimeMessage)msg).getMessageID());
    }

    /**
     * Deletes the message with a matching messageId
     */
    synchronized public boolean delete (String messageId) throws MessagingException {
        if (messageId == null) throw new NullPointerException();
        Message[] msgs = receiveMessages();
        for (Message msg : msgs) {
            if (((MimeMessage) msg).getMessageID().equals(messageId)) {
                expungePop3Message(msg);
                msg.getFolder().close(true);
                return true;
            }
        }
        if (msgs.length > 0) {
            msgs[0].getFolder().close(false);
            store.close();
        }
        return false;
    }

    /**
     * Function to access the inbox. A connection is established if needed.
     */
    synchronized public Folder getInbox() throws MessagingException {
        if (!store.isConnected()) store.connect(pop3Server, user, password);

        Folder folder = store.getFolder("INBOX");
        logger.log(this, Level.FINE, "inbox accessed", toString());
        return folder;
    }

    synchronized public String[] fetchMessageIDs() throws MessagingException {
        Folder folder = getInbox();
        if (!folder.isOpen()) folder.open(Folder.READ_ONLY);
        Message[] msgs = folder.getMessages();
        FetchProfile profile = new FetchProfile();
        profile.add(UIDFolder.FetchProfileItem.UID);
        folder.fetch(msgs, profile);

        String[] ids = new String[msgs.length];
        for (int i = 0; i < ids.length; i++) ids[i] = ((MimeMessage) msgs[i]).getMessageID();
        folder.close(false);
        return ids;
    }

    /**
     * Retrieves all messages from the inbox. If no messages are available,
     * the pop3 server connection is closed.
     * 
     * @return Returns an array of messages
     */
    public synchronized Message[] receiveMessages() throws MessagingException {
        Folder folder = getInbox();
        if (!folder.isOpen()) folder.open(Folder.READ_WRITE);

        Message[] msg = folder.getMessages();

        if (msg.length == 0) store.close();

        logger.log(this, Level.NORMAL, msg.length + " message(s) received", toString());
        return msg;
    }

    /**
     * Returns an iterator over available messages(!) on the server.
     * To be thread-safe use {@link #receiveMessages()}.
     */
    @Override
    public Iterator<Message> iterator() {
        try {
            final Message[] msgs = receiveMessages();
            return new Iterator<Message>() {
                int index = 0;

                public void remove() {
                    try {
                        expungePop3Message(msgs[index - 1]);
                    } catch (MessagingException ex) {
                        throw new RuntimeException(ex);
                    }
                }

                public Message next() {
                    return msgs[index++];
                }

                public boolean hasNext() {
                    return index < msgs.length;
                }
            };
        } catch (MessagingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public synchronized int emptyInbox() throws MessagingException {
        Message[] msg = receiveMessages();

        for (int i = 0; i < msg.length; i++) expungePop3Message(msg[i]);

        if (msg.length > 0) msg[0].getFolder().close(true);

        logger.log(this, Level.NORMAL, msg.length + " messages deleted from inbox", toString());
        return msg.length;
    }

    /**
     * Deletes messages from the inbox.
     * 
     * @param maxMessagesToDelete
     *            The maximum number of messages to be deleted
     * @return The number of deleted messages.
     */
    public synchronized int deleteFromInbox(int maxMessagesToDelete) throws MessagingException {
        int count = 0;
        Message[] msg = receiveMessages();

        for (count = 0; count < maxMessagesToDelete && count < msg.length; count++) expungePop3Message(msg[count]);
        if (msg.length > 0) msg[0].getFolder().close(true);

        logger.log(this, Level.NORMAL, count + " messages deleted from inbox", toString());
        return count;
    }

    /**
     * Sends a simple text message.
     * 
     * @param to
     *            Address line for the addressee.
     * @param subject
     * @param messageBody
     **/
    public synchronized void send(String to, String subject, String messageBody) throws MessagingException {
        Message msg = createTextMessage(subject, messageBody);
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        send(msg);
    }

    /**
     * Sends a message with an attachment. To create messages with multiple attachments
     * use {@link #send(com.lanrerel.net.mail.Email)} or {@link #send(javax.mail.Message)}
     * @param to
     * @param subject
     * @param messageBody
     * @param attachment The optional attachment (can be null)
    */
    public synchronized void send(String to, String subject, String messageBody, File attachment) throws MessagingException {
        Email email = new Email();
        email.setFrom(from);
        email.setTo(to);
        email.setSubject(subject);
        email.setTextMessage(messageBody);

        try {
            if (attachment != null) email.addAttachment(attachment);
        } catch (IOException ex) {
            throw new MessagingException("cannot attach file", ex);
        }

        send(email);
    }

    /**
     * Sends an Email.
     */
    public void send (Email email) throws MessagingException {
        send(createMessage(email));
    }

    /**
     * Sends the message to its TO, CC and BCC recipients.
     * Unsuccessful send attempts can be caught via a MessagingException or by monitoring the
     * Logger of the email account.
     * 
     * @param msg
     */
    public synchronized void send(Message msg) throws MessagingException {
        if (processor != null) {
            try {
                msg = processor.process(msg);
            } catch (Exception ex) {
              throw (ex instanceof MessagingException) ? (MessagingException) ex : new MessagingException(ex.getMessage(), ex);
            }
        }
          
        if (msg == null) return;
        
        MessagingException mex = null;
        
        try {
            if (accessInboxBeforeSend) {
                getInbox();
                store.close();
            }
            
            if (msg instanceof MimeMessage) ((MimeMessage) msg).setSentDate(new Date());

            transport.connect(smtpServer, smtpPort, smtpUser, smtpPassword);
            Address[] toAdr = msg.getRecipients(Message.RecipientType.TO);
            if (toAdr != null && toAdr.length > 0) transport.sendMessage(msg, toAdr);

            Address[] ccAdr = msg.getRecipients(Message.RecipientType.CC);
            if (ccAdr != null && ccAdr.length > 0) transport.sendMessage(msg, ccAdr);
            
            Address[] bccAdr = msg.getRecipients(Message.RecipientType.BCC);
            if (bccAdr != null && bccAdr.length > 0) transport.sendMessage(msg, bccAdr);
            logger.log(this, Level.NORMAL, "message sent to: " + InternetAddress.toString(toAdr) + "; subject: " + msg.getSubject(), "smtpServer=" + smtpServer + ";account=" + user, toAdr, ccAdr, bccAdr);
        } catch (MessagingException ex) {
            mex = ex;
        } finally {
            try { transport.close(); } catch (MessagingException ignore) { }
        }

        if (mex != null) throw mex;
    }

    /**
     * Returns the processor used to process outgoing messages.
     */
    public Processor<Message, ? extends Exception> getSendProcessor() {
        return processor;
    }

    /**
     * Sets the processor that is called for every outgoing message before it is sent.
     * If the processor returns null, the message is not sent.
     */
    public synchronized void setSendProcessor(Processor<Message, ? extends Exception> processor) {
        this.processor = processor;
    }

    synchronized private void sendTextMessages(Message msg, InternetAddress[] recipients, Monitor monitor) throws MessagingException {
        if (!msg.getContentType().equals("text/plain")) throw new MessagingException("the content type for this method must be 'text/plain'");
        MessagingException mex = null;
        
        try {
            if (!(msg.getContent() instanceof String))
                throw new MessagingException("the content of this message is not of type String");

            logger.log(this, Level.INFO, "sending " + recipients.length + " emails");
            String body = (String) msg.getContent();

            if (accessInboxBeforeSend) {
                getInbox();
                store.close();
            }

            transport.connect(smtpServer, smtpUser, smtpPassword);
            
            for (int i = 0; i < recipients.length; i++) {
                if (monitor != null && monitor.disabled()) {
                    logger.log(this, Level.INFO, "message sending aborted by monitor");
                    break;
                }

                try {
                    msg.setRecipient(Message.RecipientType.TO, recipients[i]);
                    transport.sendMessage(msg, new Address[] { recipients[i] });

                    if (monitor != null) {
                        monitor.increment();
                        monitor.runTask();
                    }

                    logger.log(this, Level.NORMAL, "message sent to: " + recipients[i], "smtpServer=" + smtpServer + ";account=" + user);
                } catch (SendFailedException sfe) {
                    logger.log(this, Level.WARNING, "message failed to: " + recipients[i], sfe, "smtpServer=" + smtpServer + ";account=" + user);
                }
            }

            logger.log(this, Level.INFO, "sending of " + recipients.length + " emails completed");
            msg.setText(body);
        } catch (IOException ex) {
            logger.log(ex);
            mex = new MessagingException(ex.getMessage(), ex);
        } catch (MessagingException ex) { 
            logger.log(ex);
            mex = ex;
        } finally {
            try { transport.close(); } catch (MessagingException ignore) { }
        }
        
        if (mex != null) throw mex;
    }

    /**
     * @param email Email without individual receiving address
     * @param recipients Recipient addresses
     */
    public void sendEmails(Email email, InternetAddress[] recipients) throws MessagingException {
        sendEmails(email, recipients, null, null);
    }

    /**
     * Sends the email to each of the given recipients. The 'to' field of each Message is set individually.
     * @param email Email without individual receiving address
     * @param recipients Recipient addresses
     */
    synchronized public void sendEmails(Email email, InternetAddress[] recipients, EmailCustomizer replacerCallback, Monitor monitor) throws MessagingException {
        MessagingException mex = null;
        
        try {
            if (email.getFrom() == null) email.setFrom(from); 
            logger.log(this, Level.BEGIN, "sending " + recipients.length + " emails");
            transport.connect(smtpServer, smtpUser, smtpPassword);
            int count = 0;
            
            for (int i = 0; i < recipients.length; i++) {
                if (monitor != null && monitor.disabled()) {
                    logger.log(this, Level.WARNING, "message sending aborted by monitor");
                    break;
                }

                try {
                    Email e = new Email(email);
                    e.setTo(recipients[i].getAddress());

                    if (replacerCallback != null) {
                        try {
                            if (!replacerCallback.individualizeEmail(e, recipients[i])) {
                                // message skipped as requested via replacer callback
                                if (monitor != null) {
                                    monitor.increment();
                                    monitor.runTask();
                                }
                                logger.log(this, Level.NORMAL, "message skipped for: " + recipients[i]);

                                continue;
                            }
                        } catch (DatabaseException ex) {
                            logger.log(this, Level.EXCEPTION, ex, ex.getMessage(), recipients[i]);

                            if (monitor != null) {
                                monitor.increment();
                                monitor.runTask();
                            }

                            // continue with next recipient
                            continue;
                        }
                    }

                    Message msg = createMessage(e);
                    msg.setRecipient(Message.RecipientType.TO, recipients[i]);

                    if (accessInboxBeforeSend) {
                        getInbox();
                        store.close();
                    }

                    transport.sendMessage(msg, new Address[] { recipients[i] });
                    count++;
                    if (monitor != null) {
                        monitor.increment();
                        monitor.runTask();
                    }

                    logger.log(this, Level.NORMAL, "message sent to: " + recipients[i], "smtpServer=" + smtpServer + ";account=" + user + "; subject: " + msg.getSubject());
                } catch (SendFailedException sfe) {
                    logger.log(this, Level.WARNING, "message failed to: " + recipients[i], sfe, "smtpServer=" + smtpServer + ";account=" + user);
                }
            }

            logger.log(this, Level.END, "sending of " + count + " emails completed (from a total of "+recipients.length+")");
        } catch (MessagingException ex) { 
            logger.log(ex);
            mex = ex;
        } finally {
            try { transport.close(); } catch (MessagingException ignore) { }
        }
        
        if (mex != null) throw mex;
    }

    /**
     * Creates a message for this Email account.
     */
    synchronized public MimeMessage createMessage(Email email) throws MessagingException {
        return new com.lanrerel.net.mail.EmailConverter(this).createMessage(email);
    }

    synchronized public MimeMessage createTextMessage(String subject, String body) throws MessagingException {
        if (subject == null) throw new MessagingException("subject must not be null");
        if (body == null) throw new MessagingException("body must not be null");
        if (getFrom() == null) throw new MessagingException("body must not be null");

        MimeMessage msg = new MimeMessage(session);

        setHeaders(msg, headers.toArray(new Email.Header[0]));
        msg.setSubject(subject);
        msg.setText(body);
        msg.setFrom(new InternetAddress(from));
        return msg;
    }

    /**
     * Loads a stored email from a file. The file should usually be in EML format.
     * @param emlFile
     * @return Loaded messaged
     * @throws javax.mail.MessagingException
     * @throws java.io.IOException
    */
    synchronized public MimeMessage load (File emlFile) throws MessagingException, IOException {
        FileInputStream in = new FileInputStream(emlFile);
        try {
            return load(in);
        } finally {
            in.close();
        }
    }

    /**
     * Loads a stored email from a stream.
     * @throws javax.mail.MessagingException
     */
    synchronized public MimeMessage load (InputStream in) throws MessagingException {
        return new MimeMessage(getSession(), in);
    }

    /**
     * Generates some basic information about the EmailAccount object as a String.
     * 
     */
    @Override
    public String toString() {
        return "EmailAccount(pop3Server=" + pop3Server + ";smtpServer=" + smtpServer + ";user=" + user + ";email=" + from
                + ")";
    }

    /**
     * Should be called in a separate thread. The method sends an email to this account and 
     * then tries to receive the email from the server. Note that although received emails
     * are removed from the server, false positives can occur because of
     * <ul>
     *  <li>the email might have been once already received via the same account</li>
     *  <li>email traffic delays</li>
     *  <li>the server using a temporarily offline status to test each email account</li>
     * </ul>
     * Waits 20 seconds between tries with a time out of 120 seconds.
     * @see #loopTest(int, int)
     */
    public boolean loopTest() {
        return loopTest(20, 120);
    }
    
    /**
     * @param waitBetweenTriesInSeconds e.g 30
     * @param timeOutInSeconds e.g. 300
     */
    public boolean loopTest(int waitBetweenTriesInSeconds, int timeOutInSeconds) {
        // the current time makes the test subject unique
        long time = System.currentTimeMillis();
        String testSubject = "EmailAccount#loopTest at " + time;

        try {
            logger.log(this, Level.BEGIN, "starting loop test", toString(), testSubject);
            if (getFrom() == null) throw new MessagingException("from address must not be null");

            boolean sent = false;

            while (!sent) {
                if (abort) {
                    logger.log(this, Level.INFO, "abort requested", toString());
                    return false;
                }

                try {
                    send(getFrom(), testSubject, "please ignore");
                    sent = true;
                } catch (MessagingException mex) {
                    logger.log(this, Level.WARNING, "sent attempt of test message failed", mex);
                }

                if (System.currentTimeMillis() - time > timeOutInSeconds * 1000) break;

                if (!sent) Misc.pause(waitBetweenTriesInSeconds * 1000);
            }

            if (!sent) throw new MessagingException("test message could not be sent");

            boolean received = false;

            while (!received) {
                if (abort) {
                    logger.log(this, Level.INFO, "abort requested", toString());
                    return false;
                }

                Message[] msg = receiveMessages();

                for (int i = 0; i < msg.length; i++) {
                    if (testSubject.equals(msg[i].getSubject())) {
                        received = true;
                        logger.log(this, Level.FINE, "test loop message received", testSubject);
                        expungePop3Message(msg[i]);
                    }
                }

                if (msg.length > 0) try {
                    msg[0].getFolder().close(true);
                } catch (Exception ex) {
                    logger.log(this, Level.WARNING, "exception during loop test", ex, testSubject);
                }

                if (System.currentTimeMillis() - time > timeOutInSeconds * 1000) break;

                if (!received) Misc.pause(waitBetweenTriesInSeconds * 1000);
            }

            if (received) {
                logger.log(this, Level.SUCCESS, "loopTest complete", toString(), testSubject);
                return true;
            } else {
                logger.log(this, Level.FAILURE, "loopTest failed (time-out)", toString(), testSubject, "timeOutInSeconds: " + timeOutInSeconds);
                return false;
            }

        } catch (MessagingException ex) {
            logger.log(this, Level.FAILURE, "loopTest failed (exception)", ex, toString(), testSubject);
            return false;
        }
    }

    /**
     * Do not call this method in the AWT event loop as this may take a while.
     * Both accounts send an email to each other and remove the email when it is received.
     * The default wait time between two tries is 30 seconds and the timeout is 5 minutes.
     * 
     * @param account 
     */
    public boolean loopTest(POP3Account account) {
        return loopTest(account, 30, 300);
    }

    public boolean loopTest(POP3Account account, int waitBetweenTriesInSeconds, int timeOutInSeconds) {
        // the current time makes the test subject unique
        long time = System.currentTimeMillis();
        String testSubject = "EmailAccount#loopTest (external) at " + time;

        try {
            logger.log(this, Level.BEGIN, "starting external loop test", toString(), testSubject, account.toString());

            boolean sentThis = false;
            boolean sentAccount = false;

            while (!sentThis || !sentAccount) {
                if (abort) {
                    logger.log(this, Level.INFO, "abort requested", toString());
                    return false;
                }

                if (!sentThis) {
                    try {
                        send(account.getFrom(), testSubject, "please ignore");
                        sentThis = true;
                    } catch (MessagingException mex) {
                        logger.log(mex);
                    }
                }

                if (abort) {
                    logger.log(this, Level.INFO, "abort requested", toString());
                    return false;
                }

                if (!sentAccount) {
                    try {
                        account.send(getFrom(), testSubject, "please ignore");
                        sentAccount = true;
                    } catch (MessagingException mex) {
                        logger.log(mex);
                    }
                }

                if (System.currentTimeMillis() - time > timeOutInSeconds * 1000) break;

                if (sentThis && sentAccount) continue;

                Misc.pause(waitBetweenTriesInSeconds * 1000);
            }

            if (!sentThis && !sentAccount) throw new MessagingException("test messages could not be sent");

            boolean receivedThis = !sentAccount;
            boolean receivedAccount = !sentThis;

            while (!receivedThis || !receivedAccount) {
                if (abort) {
                    logger.log(this, Level.INFO, "abort requested", toString());
                    return false;
                }

                if (!receivedAccount) {
                    Message[] msg = account.receiveMessages();

                    for (int i = 0; i < msg.length; i++) {
                        if (testSubject.equals(msg[i].getSubject())) {
                            receivedAccount = true;
                            logger.log(this, Level.FINE, "external test loop message (other) received", testSubject, account.toString());
                            expungePop3Message(msg[i]);
                        }
                    }

                    if (msg.length > 0) try {
                        msg[0].getFolder().close(true);
                    } catch (Exception ex) {
                        logger.log(this, Level.WARNING, "exception during external loop test", ex, testSubject, account.toString());
                    }
                }

                if (abort) {
                    logger.log(this, Level.INFO, "abort requested", toString());
                    return false;
                }

                if (!receivedThis) {
                    Message[] msg = receiveMessages();

                    for (int i = 0; i < msg.length; i++) {
                        if (testSubject.equals(msg[i].getSubject())) {
                            receivedThis = true;
                            logger.log(this, Level.FINE, "external test loop message (this) received", testSubject, toString());
                            expungePop3Message(msg[i]);
                        }
                    }

                    if (msg.length > 0) try {
                        msg[0].getFolder().close(true);
                    } catch (Exception ex) {
                        logger.log(this, Level.WARNING, "exception during external loop test", ex, testSubject, account.toString());
                    }
                }

                if (System.currentTimeMillis() - time > timeOutInSeconds * 1000) break;

                if (receivedThis && receivedAccount) continue;

                Misc.pause(waitBetweenTriesInSeconds * 1000);
            }

            if (receivedThis && receivedAccount) {
                logger.log(this, Level.SUCCESS, "external loopTest complete", toString(), testSubject);
                return true;
            } else {
                logger.log(this, Level.FAILURE, "external loopTest failed (time-out)", toString(), testSubject, "timeOutInSeconds: " + timeOutInSeconds);
                return false;
            }
        } catch (MessagingException ex) {
            logger.log(this, Level.FAILURE, "external loopTest failed (exception)", ex, toString(), testSubject);
            return false;
        }
    }

    /**
     * Requests the EmailAccount to abort any current actions allowing the UI to
     * stay responsive. Abortable actions will then stop after a short
     * timespan. Old abortion commands are <b>not</b> automatically deleted.
     */
    public void abortActions() {
        abort = true;
    }

    /**
     * Deletes the abort request field allowing all actions to proceed as usual.
     */
    public void resetAbortStatus() {
        abort = false;
    }

    /**
     * Sets the given headers on the message.
     * @param msg
     *            Message to modify.
     * @param header
     *            Headers to set.
     */
    public static void setHeaders(Message msg, Email.Header[] header) throws MessagingException {
        for (int i = 0; i < header.length; i++) msg.setHeader(header[i].getName(), header[i].getValue());
    }

    /**
     * Flags the POP3 message as deleted; it is removed when its folder is closed with expunge.
     */
    public static void expungePop3Message(Message msg) throws MessagingException {
        ((POP3Message) msg).setFlags(new Flags(Flags.Flag.DELETED), true);
    }

    /**
     * Reads from the file all available email addresses which each must be on their own line.
     * Lines starting with a '#' sign are not considered.
     * @param file File to be loaded
     */
    public static InternetAddress[] loadAddressesFromFile (File file) throws IOException, AddressException {
        return loadAddressesFromText(new MyFile(file).getContentAsString());
    }

    /**
     * Reads from the string all available email addresses which each must be on a new line.
     * Lines starting with a '#' sign are not considered.
     */
    public static InternetAddress[] loadAddressesFromText (String text) throws AddressException {
        try {
            ArrayList<InternetAddress> list = new ArrayList<InternetAddress>();
            BufferedReader reader = new BufferedReader (new StringReader(text));
            String line = null;
            while (true) {
                line = reader.readLine();
                if (line == null) break;
                if (line.length() < 1 || line.substring(0,1).equals("#")) continue; // skip comment

                list.add(new InternetAddress(line, true));
            }
            reader.close();
            return list.toArray(new InternetAddress[list.size()]);
        } catch (IOException ex) {
            throw new Error ();
        }
    }

    /**
     * Extracts the Email from a javax.mail.Message object.
     */
    public Email extractEmail(Message msg) throws MessagingException, IOException {
        return EmailConverter.extractEmail(msg);
    }

    /**
     * Loads accounts from a text file. Each line should have all asked fields in this order:
     * "pop3Server", "smtpServer", "user account", "password", "from email", "server authentication"
     * The value format for "server authentication" is "false" or "true" (without the quotes).
     * @param file
     * @throws IOException, 
     * @throws ParseException if the account data could not be read correctly
     */
    public static POP3Account[] retrieveAccountsFromFile(File file) throws IOException, ParseException, NoSuchProviderException, AddressException {
        ArrayList<POP3Account> accounts = new ArrayList<POP3Account>();
        String content = new MyFile(file).getContentAsString();
        BufferedReader r = new BufferedReader (new StringReader(content));
        String line = r.readLine();
        int lineCount = 0;

        while (line != null) {
            lineCount++;

            if (!line.startsWith("#")) {
                String args[] = ArgumentParser.getAll(line, ", ");

                if (args.length != 6) throw new ParseException("line " + lineCount + ": wrong number of arguments encountered: "
                                                             + args.length, lineCount);

                String pop3Server  = args[0]; // POP3Account pop3 server
                String smtpServer  = args[1]; // POP3Account smtp server
                String user        = args[2]; // POP3Account user account name
                String password    = args[3]; // POP3Account password
                String fromAddress = args[4]; // POP3Account from adress (for sending)
                boolean auth = false;         // POP3Account authentication (on the smtp server)

                if (args[5].equalsIgnoreCase("true")) auth = true;
                else if (!args[5].equalsIgnoreCase("false")) throw new ParseException("line " + lineCount
                                                                          + ": authentication is neither true nor false: "
                                                                          + args[5], lineCount);

                accounts.add(new POP3Account(pop3Server, smtpServer, user, password, fromAddress, auth));
            }

            line = r.readLine();
        }

        return accounts.toArray(new POP3Account[accounts.size()]);
    }

    /**
     * Saves the accounts to a text file in the format read by {@link #retrieveAccountsFromFile(File)}.
     */
    public static void saveAccountsToFile(POP3Account[] accounts, File file) throws IOException {
        String lb = System.getProperty("line.separator", "\n");
        FileWriter writer = new FileWriter(file, false);
        try {
        writer.write("# \"pop3Server\", \"smtpServer\", \"user account\", \"password\", \"from email\", \"server authentication\""+lb);

        for (int i=0;i<accounts.length;i++) {
            String s = "";
            s += "\""+accounts[i].getPop3Server();
            s += "\", \""+accounts[i].getSmtpServer();
            s += "\", \""+accounts[i].getUser();
            s += "\", \""+accounts[i].getPassword();
            s += "\", \""+accounts[i].getFrom();
            s += "\", \""+accounts[i].getAuthentication()+"\"";
            writer.write(s+lb);
        }

        writer.flush();
        } finally {
            writer.close();
        }
    }

    /**
     * Probes the MX records associated with the host name by connecting to the
     * DNS. No actual connection to the host occurs.
     * 
     * @param hostName
     *            The host name
     * @return The number of MX records associated with the host name
     * @throws NamingException
     */
    public static int getMXCount(String hostName) throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();

        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        DirContext context = new InitialDirContext(env);
        try {
            Attributes attrs = context.getAttributes(hostName, new String[] { "MX" });
            Attribute attr = attrs.get("MX");
            if (attr == null) return 0;

            return attr.size();
        } finally {
            context.close();
        }
    }
}
