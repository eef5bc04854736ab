/*
 * Offers a fixed set of open periods, from one hour to thirty days, and preselects the one closest
 * to the post's current period. newInstance stores the caller's activity, times and callback
 * directly on the fragment, and show attaches the fragment to that activity. A tap reports the new
 * expiry through the callback and closes the dialog.
 */
package co.fenlafen.android.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.function.LongConsumer;

import co.fenlafen.android.R;
import co.fenlafen.android.util.DateUtil;

/** Picks how long a post stays open (from now); the callback gets the expiry time. */
public class ExpiryDialogFragment extends DialogFragment {
    static final long HOUR = 3600000L, DAY = 24 * HOUR;
    static final long[] LENGTHS = {HOUR, DAY, 3 * DAY, 7 * DAY, 14 * DAY, 30 * DAY};

    /**
     * These are plain fields, not fragment arguments, so they are lost when the system recreates
     * the fragment.
     */
    private FragmentActivity activity;
    private long referenceTime;
    private long currentExpiry;
    private LongConsumer callback;

    public static ExpiryDialogFragment newInstance(FragmentActivity activity, long referenceTime, long currentExpiry, LongConsumer callback) {
        ExpiryDialogFragment fragment = new ExpiryDialogFragment();
        fragment.activity = activity;
        fragment.referenceTime = referenceTime;
        fragment.currentExpiry = currentExpiry;
        fragment.callback = callback;
        return fragment;
    }

    public void show() {
        show(activity.getSupportFragmentManager(), ExpiryDialogFragment.class.getSimpleName());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (callback == null) {
            // recreated without its caller: nothing to report to
            dismissAllowingStateLoss();
        }
        String[] labels = new String[LENGTHS.length];
        int checked = 0;
        for (int i = 0; i < LENGTHS.length; i++) {
            labels[i] = DateUtil.getDaysHrsMinTimeUntilFormat(requireContext(), 0, LENGTHS[i]).toString();
            // The nearest length wins and a tie keeps the earlier one: a current period of two
            // days is 24 hours from both one day and three days, so one day is checked.
            if (Math.abs(LENGTHS[i] - (currentExpiry - referenceTime)) < Math.abs(LENGTHS[checked] - (currentExpiry - referenceTime))) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.lbl_expires_in)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    // The expiry counts from the moment of the tap.
                    callback.accept(System.currentTimeMillis() + LENGTHS[which]);
                    dismiss();
                })
                .create();
    }
}
