/*
 * A Keyword built from a name, serving as the tag type for persons, events and blog entries.
 */
package com.lanrerel.genealogy;

import com.lanrerel.db.Keyword;

/**
 * A genealogy-specific tag.
 * 
 */
public class GTag extends Keyword {
    private static final long serialVersionUID = -3602409973862590444L;

    public GTag(String name) {
        super(name);
    }
}
