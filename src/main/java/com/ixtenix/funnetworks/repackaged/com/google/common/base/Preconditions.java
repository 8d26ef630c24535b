/*
 * Repackaged entry point to Guava's preconditions: each static method passes its arguments
 * unchanged to the Guava method of the same name, so the failure behaviour and exceptions are
 * Guava's.
 */
package com.ixtenix.funnetworks.repackaged.com.google.common.base;

/**
 * The repackaged Guava preconditions the tree imports; each check hands on to Guava's
 * {@link com.google.common.base.Preconditions} (messages use Guava's %s templates).
 */
public final class Preconditions {
    /**
     * No instances; every member is static.
     */
    private Preconditions() {
    }

    public static void checkArgument(boolean expression) {
        com.google.common.base.Preconditions.checkArgument(expression);
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        com.google.common.base.Preconditions.checkArgument(expression, errorMessage);
    }

    /**
     * The template and arguments go to Guava as given, and the message is formatted only when the
     * check fails.
     */
    public static void checkArgument(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
        com.google.common.base.Preconditions.checkArgument(expression, errorMessageTemplate, errorMessageArgs);
    }

    public static void checkState(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
        com.google.common.base.Preconditions.checkState(expression, errorMessageTemplate, errorMessageArgs);
    }

    /**
     * Returns the reference itself, so a check can sit inline in an assignment.
     */
    public static <T> T checkNotNull(T reference) {
        return com.google.common.base.Preconditions.checkNotNull(reference);
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        return com.google.common.base.Preconditions.checkNotNull(reference, errorMessage);
    }
}
