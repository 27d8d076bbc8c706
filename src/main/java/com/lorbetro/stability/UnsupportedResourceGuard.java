/*
 * Throws IllegalArgumentException for every argument, whatever its value.
 */
package com.lorbetro.stability;

public final class UnsupportedResourceGuard {
    public static void rejectResource(Object resource) {
        throw new IllegalArgumentException();
    }
}
