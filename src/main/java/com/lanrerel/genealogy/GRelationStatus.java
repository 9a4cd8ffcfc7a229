/*
 * Enumerates kinship statuses between two persons, with a package-private lookup for the reverse
 * of each asymmetric one.
 */
package com.lanrerel.genealogy;

/**
 * A relation status between two persons.
 * 
 */
public enum GRelationStatus {
    PARENT, CHILD, GRANDPARENT, GRANDCHILD, COUSIN, SPOUSE, ONCLE_AUNT, NEPHEW, BROTHER_SISTER, BROTHER_SISTER_IN_LAW;

    GRelationStatus opposite;

    GRelationStatus getOpposite() {
        switch (this) {
            case CHILD:
                return PARENT;

            case PARENT:
                return CHILD;

            case GRANDCHILD:
                return GRANDPARENT;

            case GRANDPARENT:
                return GRANDCHILD;

            case ONCLE_AUNT:
                return NEPHEW;

            case NEPHEW:
                return ONCLE_AUNT;

            // SPOUSE, COUSIN, BROTHER_SISTER and BROTHER_SISTER_IN_LAW land here and yield null,
            // not themselves.
            default:
                return null;
        }
    }
}
