/*
 * Decides whether the service may start: never for STOP, always for CONNECT with a selection,
 * otherwise only when there is a selection and resuming is allowed.
 */
package com.lorbetro.stability;

final class ServiceRestartPolicy {
    static boolean mayStart(String action, boolean hasSelection,
                            boolean resumeSelection) {
        if ("com.lorbetro.stability.STOP".equals(action)) {
            return false;
        }
        if ("com.lorbetro.stability.CONNECT".equals(action) && hasSelection) {
            return true;
        }
        return hasSelection && resumeSelection;
    }

    private ServiceRestartPolicy() {
    }
}
