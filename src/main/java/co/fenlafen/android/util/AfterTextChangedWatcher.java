/*
 * Empty beforeTextChanged and onTextChanged bodies let a subclass implement only afterTextChanged,
 * which stays abstract.
 */
package co.fenlafen.android.util;

import android.text.TextWatcher;

/** A TextWatcher that only needs afterTextChanged. */
public abstract class AfterTextChangedWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
