/*
 * Closes the soft keyboard for a fragment's screen through the activity's input method service.
 */
package co.fenlafen.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

/** Small screen helpers. */
public class Tools {

    /** Hides the soft keyboard shown for the fragment's views */
    public static void hideKeyboard(Fragment fragment) {
        Activity activity = fragment.getActivity();
        // A fragment with no activity has nothing to hide, so the call stops here.
        if (activity == null) {
            return;
        }
        // The focused view supplies the window token; the fragment's root view stands in when
        // nothing has focus.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : fragment.getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
