package com.lanrerel.util;

/**
 * Extracts a pattern from an original object.
 */
public interface PatternExtractor<TYPE, PATTERN> {

    /** Treats the original object as a pattern. */
    public static final PatternExtractor<Object, Object> SELF_EXTRACTOR=new PatternExtractor<Object, Object>() {
        // The original object itself serves as the pattern.
        public Object extractPattern(Object originalObject) {
            return originalObject;
        }
    };
    /** Uses the String representation of the original object as pattern. */
    public static final PatternExtractor<Object, String> STRING_EXTRACTOR=new PatternExtractor<Object, String>() {
        public String extractPattern(Object originalObject) {
            // A null original yields the string "null".
            return String.valueOf(originalObject);
        }
    };

    /**
     * Returns the pattern to be derived from the given object.
     */
    PATTERN extractPattern(TYPE originalObject);
}
