package com.lanrerel.sql;

import java.io.Serializable;

/**
 * A marker interface for constraints on SQL column values.
 */
public interface SQLConstraint extends Serializable {
    /**
     * The constraint requiring a value that is not NULL
     */
    public static final SQLConstraint NOT_NULL = new SQLConstraint() {
        // Each constraint is a separate anonymous instance, so constraints compare by identity.
        private static final long serialVersionUID = 6545825177919753634L;
    };
    /**
     * The constraint requiring a value that is NULL
     */
    public static final SQLConstraint IS_NULL = new SQLConstraint() {
        private static final long serialVersionUID = 1976475568467053422L;
    };
}
