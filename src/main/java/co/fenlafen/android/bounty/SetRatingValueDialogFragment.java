/*
 * A single-choice dialog of fixed point values. newInstance stores the activity, the current value
 * and the callback in plain fields. show opens it on that activity's fragment manager, and a tap
 * passes the chosen value to the callback.
 */
package co.fenlafen.android.bounty;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.function.IntConsumer;

import co.fenlafen.android.R;
import co.fenlafen.android.util.CurrencyUtils;

/** Picks how many points one star of a rating is worth; the callback gets the value. */
public class SetRatingValueDialogFragment extends DialogFragment {
    /**
     * The only values offered; the index of a tapped row maps back into this array.
     */
    static final int[] VALUES = {1, 2, 3, 5, 10, 20, 50, 100};

    private FragmentActivity activity;
    private int currentValue;
    private IntConsumer callback;

    public static SetRatingValueDialogFragment newInstance(FragmentActivity activity, int currentValue, IntConsumer callback) {
        SetRatingValueDialogFragment fragment = new SetRatingValueDialogFragment();
        fragment.activity = activity;
        fragment.currentValue = currentValue;
        fragment.callback = callback;
        return fragment;
    }

    public void show() {
        show(activity.getSupportFragmentManager(), SetRatingValueDialogFragment.class.getSimpleName());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (callback == null) {
            dismissAllowingStateLoss();
        }
        String[] labels = new String[VALUES.length];
        // Stays -1, so nothing is pre-checked, when currentValue is not in VALUES; for example 5
        // checks index 3, while 4 checks nothing.
        int checked = -1;
        for (int i = 0; i < VALUES.length; i++) {
            // For example "20 " followed by the points noun the context gives for 20.
            labels[i] = VALUES[i] + " " + CurrencyUtils.getPointsNoun(requireContext(), VALUES[i]);
            checked = VALUES[i] == currentValue ? i : checked;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.lbl_rating_value)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    callback.accept(VALUES[which]);
                    dismiss();
                })
                .create();
    }
}
