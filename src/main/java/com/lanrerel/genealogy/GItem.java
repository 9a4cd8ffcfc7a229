package com.lanrerel.genealogy;

import com.lanrerel.Todo;
import com.lanrerel.db.Taggable;
import com.lanrerel.image.Imageable;

import java.net.URL;

/**
 * A global genealogy item
 * 
 */
@Todo
public interface GItem extends Imageable, Taggable<GTag> {
    String getTitle();

    /**
     * Images and tags for the item come from the super-interfaces.
     */
    URL getURL();
    // TODO Public? Share with other users?
}
