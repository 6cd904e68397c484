// Stand-in for Fresco's CloseableReference: a closeable handle on a decoded image.
package com.facebook.common.references;

/**
 * Holds a value until closed. a() = get(), static c(ref) = closeSafely(ref).
 */
public final class CloseableReference<T> {
    private T value;

    private CloseableReference(T value) {
        this.value = value;
    }

    public static <T> CloseableReference<T> of(T value) {
        return value == null ? null : new CloseableReference<>(value);
    }

    /** The value, or null once closed. */
    public synchronized T a() {
        return value;
    }

    public synchronized void close() {
        value = null;
    }

    /** Closes the reference if there is one. */
    public static void c(CloseableReference<?> reference) {
        if (reference != null) {
            reference.close();
        }
    }
}
