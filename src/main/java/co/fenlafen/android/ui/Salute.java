/*
 * Wraps Toast.makeText in info and warn variants, which build the same kind of toast; the caller
 * must call show on the result.
 */
package co.fenlafen.android.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's toasts: info and warnings.
 */
public class Salute {

    public static Toast info(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    /**
     * The resource overloads resolve the string through the given context first.
     */
    public static Toast info(Context context, int messageResId, int duration) {
        return info(context, context.getString(messageResId), duration);
    }

    public static Toast warn(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    /**
     * A warning given without a duration is short.
     */
    public static Toast warn(Context context, int messageResId) {
        return warn(context, messageResId, Toast.LENGTH_SHORT);
    }

    public static Toast warn(Context context, int messageResId, int duration) {
        return warn(context, context.getString(messageResId), duration);
    }
}
