/*
 * Holds a null-safe equality test. The private constructor keeps the class from being
 * instantiated.
 */
package com.valtavel.roqia;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
