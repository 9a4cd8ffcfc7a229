/*
 * Static helpers for servlets: reading users from request parameters, headers or an HTTP Basic
 * Authorization header, challenging for Basic credentials, finding the client address, forwarding
 * log lines to the ServletContext and reading upload file names. The Basic paths share
 * decodeBasicCredentials, which yields a decoded "name:password" string or null, and then split it
 * at the first colon. Every lookup that finds a user checks the password and then a Filter,
 * substituting a new UserFilter when none is given, and answers null at the first failed step.
 */
package com.lanrerel.servlet;

import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.User;
import com.lanrerel.db.UserFilter;
import com.lanrerel.db.UserLoginStore;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Strings;
import com.lanrerel.util.logging.AbstractLogWriter;
import com.lanrerel.util.logging.LogException;
import com.lanrerel.util.logging.StringLineFormatter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class ServletUtils {
    private ServletUtils() {}
    
    /**
     * Returns null unless the header starts with "Basic " in any letter case and the base64 part
     * decodes to text containing a colon, so callers can index the colon without a -1 check.
     */
    private static String decodeBasicCredentials(String authhead) {
        if (authhead == null || !authhead.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String usernpass = Strings.decode64(authhead.substring(6));
        return usernpass != null && usernpass.indexOf(':') >= 0 ? usernpass : null;
    }
    
    /**
     * Reads the temporary directory attribute the servlet specification defines for each web
     * application.
     */
    public static File getTempDir(ServletContext context) {
        return new File(context.getAttribute("javax.servlet.context.tempdir").toString());
    }
    
    /**
     * Keeps only the first value of each parameter, so ?a=1&a=2 maps a to "1".
     */
    public static HashMap<String, String> createSimpleParameterMap(ServletRequest request) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (Map.Entry<String, String[]> me : request.getParameterMap().entrySet()) {
            map.put(me.getKey(), me.getValue()[0]);
        }
        return map;
    }
    
    public static User getUserFromParams(UserLoginStore uls, 
                                         ServletRequest request, 
                                         String userKey,
                                         String pwdKey,
                                         boolean hashedPassword,
                                         Filter<? super User> filter)
    throws DatabaseException {
        String userName = request.getParameter(userKey);
        if (userName == null) {
            return null;
        }
        
        User user = uls.getUserForName(userName);
        if (user == null) {
            return null;
        }
        
        String password = request.getParameter(pwdKey);
        // With hashedPassword the request carries the stored hash itself, compared as a string
        // with Misc.same; otherwise the plain password goes through User.checkPassword, a missing
        // one as null.
        if (hashedPassword) {
            if (!Misc.same(user.getPasswordHash(), password)) {
                return null;
            }
        }
        else {
            if (!user.checkPassword(password == null ? null : password.toCharArray())) {
                return null;
            }
        }
        // The filter runs only after the password has matched.
        if (filter == null) {
            filter = new UserFilter();
        }
        return filter.accept(user) ? user : null;
    }
    
    public static User getUserFromHeader(UserLoginStore uls, 
                                         ServletRequest request, 
                                         String userKey,
                                         String pwdKey,
                                         boolean hashedPassword,
                                         Filter<? super User> filter)
    throws DatabaseException {
        // Headers exist only on HTTP requests, so any other request yields null.
        if (!(request instanceof HttpServletRequest)) {
            return null;
        }
        HttpServletRequest srequest = (HttpServletRequest) request;
        
        String userName = srequest.getHeader(userKey);
        if (userName == null) {
            return null;
        }
        
        User user = uls.getUserForName(userName);
        if (user == null) {
            return null;
        }
        
        String password = srequest.getHeader(pwdKey);
        if (hashedPassword) {
            if (!Misc.same(user.getPasswordHash(), password)) {
                return null;
            }
        }
        else {
            if (!user.checkPassword(password == null ? null : password.toCharArray())) {
                return null;
            }
        }
        if (filter == null) {
            filter = new UserFilter();
        }
        return filter.accept(user) ? user : null;
    }
    
    public static String getAuthenticatedUserName(HttpServletRequest req) {
        String authhead = req.getHeader("Authorization");
        if (authhead == null || authhead.isEmpty()) {
            return null;
        }
        // skip the "Basic " prefix and decode "user:password"
        String usernpass = decodeBasicCredentials(authhead);
        if (usernpass == null) {
            return null;
        }
        // Splits at the first colon: "user:pw" gives "user", and "a:b:c" gives "a".
        return usernpass.substring(0, usernpass.indexOf(":"));
    }
    
    public static String getAuthenticatedUserPassword(HttpServletRequest req) {
        String authhead = req.getHeader("Authorization");
        if (authhead == null || authhead.isEmpty()) {
            return null;
        }
        String usernpass = decodeBasicCredentials(authhead);
        if (usernpass == null) {
            return null;
        }
        // Everything after the first colon, so "a:b:c" gives "b:c" and "user:" gives an empty
        // password.
        return usernpass.substring(usernpass.indexOf(":") + 1);
    }
    
    public static User authenticate(ServletRequest req,
                                    UserLoginStore uls,
                                    Filter<? super User> filter) throws DatabaseException {
        // Casts without a check, so req has to be an HttpServletRequest.
        String authhead = ((HttpServletRequest) req).getHeader("Authorization");
        if (authhead == null) {
            return null;
        }
        String usernpass = decodeBasicCredentials(authhead);
        if (usernpass == null) {
            return null;
        }
        String name = usernpass.substring(0, usernpass.indexOf(":"));
        // An empty name, as from ":pw", is refused before any store lookup.
        if (name == null || name.isEmpty()) {
            return null;
        }
        String password = usernpass.substring(usernpass.indexOf(":") + 1);
        if (password == null) {
            password = "";
        }
        
        User user = uls.getUserForName(name);
        if (user == null) {
            return null;
        }
        if (!user.checkPassword(password.toCharArray())) {
            return null;
        }
        
        if (filter == null) {
            filter = new UserFilter();
        }
        return filter.accept(user) ? user : null;
    }
    
    public static User authenticate(HttpServletRequest req, 
                                    Iterable<User> users, 
                                    Filter<? super User> filter) {
        String authhead = req.getHeader("Authorization");
        String usernpass = decodeBasicCredentials(authhead);
        if (usernpass != null) {
            String name = usernpass.substring(0, usernpass.indexOf(":"));
            String password = usernpass.substring(usernpass.indexOf(":") + 1);
            
            if (filter == null) {
                filter = new UserFilter();
            }
            
            // Names compare ignoring case and the first match decides: a wrong password or a
            // rejected filter ends the loop with null rather than trying later users of the same
            // name.
            for (User user : users) {
                if (!user.getName().equalsIgnoreCase(name)) {
                    continue;
                }
                
                if (!user.checkPassword(password.toCharArray())) {
                    break;
                }
                if (!filter.accept(user)) {
                    break;
                }
                return user;
            }
        }
        return null;
    }
    
    /**
     * Sets the WWW-Authenticate challenge before sendError, since sendError commits the response
     * and headers set later would be lost; the realm is inserted as given, and response has to be
     * an HttpServletResponse.
     */
    public static void sendAuthorizationFailure(String realm, ServletResponse response)
    throws IOException {
        ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, "unauthorized access");
    }
    
    public static String getRemoteAddress(ServletRequest request) {
        if (!(request instanceof HttpServletRequest)) {
            return null;
        }
        HttpServletRequest sreq = (HttpServletRequest) request;
        // A present X-Forwarded-For header is returned whole, which may hold several
        // comma-separated addresses; otherwise the socket peer address is used.
        String ipadr = sreq.getHeader("x-forwarded-for");
        if (ipadr != null) {
            return ipadr;
        }
        return request.getRemoteAddr();
    }
    
    public static AbstractLogWriter<String> getServletLogWriter(final ServletContext sc) {
        // Each formatted log line goes straight to ServletContext.log.
        return new AbstractLogWriter<String>(new StringLineFormatter()) {
            protected void writeLogPattern(String pattern) throws LogException {
                sc.log(pattern);
            }
        };
    }
    
    public static String getFileName(Part part) {
        String partHeader = part.getHeader("content-disposition");
        if (partHeader == null) {
            return null;
        }
        // Scans the content-disposition segments for one starting with filename: for form-data;
        // name="f"; filename="a.txt" the result is a.txt, with quotes removed.
        for (String content : partHeader.split(";")) {
            if (content.trim().startsWith("filename")) {
                return content.substring(
                         content.indexOf('=') + 1).trim().replace("\"", "");
            }
        }
        return null;
    }
}
