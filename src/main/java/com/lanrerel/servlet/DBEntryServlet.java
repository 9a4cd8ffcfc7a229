/*
 * Serves one database entry per HTTP request, chosen by the class and id parameters. init copies
 * the servlet's init parameters into Settings and then creates the database, whose connection is
 * read from those settings; destroy closes that connection. Each GET or POST builds a reference,
 * finds the store for its class, loads the entry inside a transaction and writes it out as HTML,
 * PNG or plain text depending on which interfaces the entry implements.
 */
package com.lanrerel.servlet;

import com.lanrerel.Settings;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DBReference;
import com.lanrerel.db.DBUtils;
import com.lanrerel.db.Database;
import com.lanrerel.db.DefaultDBReference;
import com.lanrerel.db.EntryClassMapper;
import com.lanrerel.image.ImageUtils;
import com.lanrerel.image.Imageable;
import com.lanrerel.sql.Connector;
import com.lanrerel.sql.SQLDatabase;
import com.lanrerel.util.DetailedString;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DBEntryServlet extends HttpServlet {
    private static final long serialVersionUID = 4541463548262006313L;
    private Database<?> db;
    /**
     * Set only by createConnection, so a subclass whose createDatabase does not call it leaves
     * this null and destroy closes nothing.
     */
    private Connection connection;
    /**
     * Maps the class request parameter to an entry class in makeReference; protected, so a
     * subclass can replace the mapping.
     */
    protected EntryClassMapper ecm = EntryClassMapper.STRING_MAPPER;
    
    public void init() throws ServletException {
        Enumeration<?> e = getServletConfig().getInitParameterNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // Must run before createDatabase, because createConnection reads its connection data
            // from Settings.
            Settings.setProperty(key, getServletConfig().getInitParameter(key));
        }
        
        try {
            db = createDatabase();
        }
        catch (Exception ex) {
            throw new ServletException(ex);
        }
    }
    
    protected Database<?> createDatabase() throws Exception {
        return new SQLDatabase(createConnection());
    }
    
    protected Connection createConnection() throws SQLException, GeneralSecurityException {
        connection = new Connector().getConnectionFromSettings();
        return connection;
    }
    
    public void destroy() {
        if (connection != null) {
            try {
                connection.close();
            }
            catch (SQLException ex) {
                log(ex.getMessage(), ex);
            }
            // Cleared even when close fails, so a second destroy does not try to close it again.
            connection = null;
        }
        super.destroy();
    }
    
    public Database<?> getDatabase() {
        return db;
    }
    
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
    throws ServletException, IOException {
        doPost(req, resp);
    }
            
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
    throws ServletException, IOException {
        try {
            // Exceptions from here on, such as the IllegalArgumentException makeReference throws
            // for a class that is not an entry type, are logged and become a 500 below; a null
            // reference is answered with 406 instead.
            final DBReference ref = makeReference(req);
            if (ref == null) {
                wrongInput(resp, "no data available for request");
                return;
            }
            final DBClassStore<?> store = db.getStore(ref.getReferenceClass());
            if (store == null) {
                wrongInput(resp, "no store for class: " + ref.getReferenceClass());
                return;
            }

            Callable<DBEntry> c = new Callable<DBEntry>() {
                public DBEntry call() throws Exception {
                    return store.getEntry(ref.getReferenceID());
                }
            };
            DBEntry entry = DBUtils.runInTransaction(c, db.getTransaction(), false);
            showEntry(entry, req, resp);
            resp.flushBuffer();
        }
        catch (Exception ex) {
            log(ex.getMessage(), ex);
            // Once the response is committed its status can no longer change, so sendError is only
            // attempted before that point.
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
    
    protected DBReference makeReference(HttpServletRequest req) throws Exception {
        String className = req.getParameter("class");
        String id = req.getParameter("id");
        // The id is passed on as given; only the class is checked, and a class that is not a
        // DBEntry subtype throws.
        Class<?> type = ecm.objectToEntryClass(className);
        if (!DBEntry.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException();
        }
        return new DefaultDBReference(db, id, (Class) type);
    }
    
    protected void showEntry(DBEntry entry, HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
        // The checks run in this order, so an entry that is both HtmlSupported and Imageable is
        // sent as HTML.
        if (entry instanceof HtmlSupported) {
            String html = ((HtmlSupported) entry).toHtml(req);
            resp.setContentType("text/html");
            PrintWriter writer = resp.getWriter();
            writer.write(html);
        }
        else if (entry instanceof Imageable) {
            resp.setContentType("image/png");
            OutputStream out = resp.getOutputStream();
            
            Image image = ((Imageable) entry).getDisplayImage();
            String w = req.getParameter("width");
            String h = req.getParameter("height");
            // -1 stands for an absent or unparsable value; Integer.parseInt throws
            // NumberFormatException for null as well, so a missing parameter keeps -1.
            int width = -1;
            int height = -1;
            try {
                width = Integer.parseInt(w);
            }
            catch (NumberFormatException ignore) {}
            
            try {
                height = Integer.parseInt(h);
            }
            catch (NumberFormatException ignore) {}
            
            // Scales when either side is positive; a side left at -1 is derived by
            // getScaledInstance to keep the aspect ratio, so width=100 with no height gives a
            // 100-pixel-wide proportional image.
            if (width > 0 || height > 0) {
                image = image.getScaledInstance(width, height, Image.SCALE_DEFAULT);
            }
            // renderImage turns the Image into a RenderedImage that ImageIO.write can encode.
            ImageIO.write(ImageUtils.renderImage(image), "png", out);
        }
        else if (entry instanceof DetailedString) {
            String txt = ((DetailedString) entry).toDetailedString();
            resp.setContentType("text/plain");
            PrintWriter writer = resp.getWriter();
            writer.write(txt);
        }
        else {
            resp.setContentType("text/plain");
            PrintWriter writer = resp.getWriter();
            writer.write(entry.toString());
        }
    }
    
    protected void wrongInput(HttpServletResponse resp, String msg) throws IOException {
        // Answers 406 with a plain-text body; doPost returns right after calling this.
        resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        resp.setContentType("text/plain");
        PrintWriter writer = resp.getWriter();
        if (msg != null) {
            writer.write(msg);
        }
        writer.write("\n\n(request not acceptable; see logs for details)");
        writer.flush();
    }
}
