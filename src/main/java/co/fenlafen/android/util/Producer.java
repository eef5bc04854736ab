package co.fenlafen.android.util;

/** Supplies a value when asked. */
public interface Producer<T> {
    T get();
}
