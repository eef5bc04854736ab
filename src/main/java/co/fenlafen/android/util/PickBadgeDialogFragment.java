package co.fenlafen.android.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import co.fenlafen.android.R;
import co.fenlafen.android.model.EdgeApiData;

/**
 * Picks a badge: the activity's onGenericItemSelected gets the chosen BadgeRow, or a row without
 * a badge when cancelled.
 */
public class PickBadgeDialogFragment extends DialogFragment {
    private static final String ARG_RESULT = "result";

    public static PickBadgeDialogFragment newInstance(EdgeApiData.ListBadgesResult result) {
        PickBadgeDialogFragment fragment = new PickBadgeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RESULT, JsonUtils.toJson(result));
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<EdgeApiData.ListBadgesResult.BadgeRow> rows;
        try {
            rows = JsonUtils.MAPPER.readValue(requireArguments().getString(ARG_RESULT), EdgeApiData.ListBadgesResult.class).getList();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String[] labels = new String[rows.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = rows.get(i).getBadge().getInfo() != null ? rows.get(i).getBadge().getInfo().getLabel() : rows.get(i).getBadge().getType();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.lbl_pick_badge)
                .setItems(labels, (dialog, which) -> deliver(rows.get(which)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> deliver(new EdgeApiData.ListBadgesResult.BadgeRow()))
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        deliver(new EdgeApiData.ListBadgesResult.BadgeRow());
    }

    private void deliver(Object item) {
        ((GenericItemSelectionListener) requireActivity()).onGenericItemSelected(item);
    }
}
