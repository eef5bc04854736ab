package co.fenlafen.android.util;

import androidx.annotation.Nullable;

/** A screen that receives what its pickers (dialogs, lists) chose. */
public interface GenericItemSelectionListener {
    void onGenericItemSelected(@Nullable Object item);
}
