package com.lanrerel.genealogy;

/**
 * genealogy relationship types between persons.
 * 
 */
public enum GPersonRelationType {
    /**
     * Only PARENT follows the blood line. Only SPOUSE and PARTNER apply both ways, which
     * GPersonRelation passes on.
     */
    PARENT(true, false), SPOUSE(false, true), PARTNER(false, true), GODFATHER(false, false), LEGAL_GUARDIAN(false, false);

    /** Whether the relation follows the blood line. */
    private final boolean bloodLine;
    /** Whether the relation applies in both directions. */
    private final boolean bidirectional;

    GPersonRelationType(boolean bloodLine, boolean bidirectional) {
        this.bloodLine = bloodLine;
        this.bidirectional = bidirectional;
    }

    public boolean isBloodLine() {
        return bloodLine;
    }

    public boolean isBidirectional() {
        return bidirectional;
    }
}
