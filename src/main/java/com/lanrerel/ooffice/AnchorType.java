/*
 * Pairs each anchoring mode with its UNO TextContentAnchorType constant, which getValue returns as
 * a plain Object for use as an office property value.
 */
package com.lanrerel.ooffice;

import com.sun.star.text.TextContentAnchorType;

public enum AnchorType {

    AT_FRAME(TextContentAnchorType.AT_FRAME),
    AT_PAGE(TextContentAnchorType.AT_PAGE),
    AT_PARAGRAPH(TextContentAnchorType.AT_PARAGRAPH),
    AT_CHARACTER(TextContentAnchorType.AT_CHARACTER),
    AS_CHARACTER(TextContentAnchorType.AS_CHARACTER);
    private final Object value;

    private AnchorType(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
