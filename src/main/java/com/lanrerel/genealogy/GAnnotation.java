/*
 * Extends a protocol note entry with an optional user stub, a URL and a userOnly flag, each
 * changed through its own setter. Constructors pass the id, and optionally a time, to
 * ProtocolNoteEntry; setters lock on the object while getters read fields without locking.
 */
package com.lanrerel.genealogy;

import com.lanrerel.db.ProtocolNoteEntry;
import com.lanrerel.db.Stub;

import java.net.URL;

/**
 * An annotation note that may refer to a user and a URL.
 */
public class GAnnotation extends ProtocolNoteEntry {
    private static final long serialVersionUID = 1352010162193649370L;
    private Stub<GUser> user;
    private URL url;
    private boolean userOnly;

    public GAnnotation(Object id, long time) {
        super(id, time);
    }

    public GAnnotation(Object id) {
        super(id);
    }

    public Stub<GUser> getUser() {
        return user;
    }

    public synchronized void setUser(Stub<GUser> user) {
        this.user = user;
    }

    public URL getUrl() {
        return url;
    }

    public synchronized void setUrl(URL url) {
        this.url = url;
    }

    public boolean isUserOnly() {
        return userOnly;
    }

    public synchronized void setUserOnly(boolean userOnly) {
        this.userOnly = userOnly;
    }
}
