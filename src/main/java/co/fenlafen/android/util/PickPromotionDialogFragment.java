package co.fenlafen.android.util;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import co.fenlafen.android.R;
import co.fenlafen.android.model.EdgeApiData;
import co.fenlafen.android.model.Promotion;

/** Picks a promotion: the activity's onGenericItemSelected gets the chosen Promotion. */
public class PickPromotionDialogFragment extends DialogFragment {
    private static final String ARG_RESULT = "result";

    public static PickPromotionDialogFragment newInstance(EdgeApiData.ListPromotionsResult result) {
        PickPromotionDialogFragment fragment = new PickPromotionDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RESULT, JsonUtils.toJson(result));
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<Promotion> promotions;
        try {
            promotions = JsonUtils.MAPPER.readValue(requireArguments().getString(ARG_RESULT), EdgeApiData.ListPromotionsResult.class).getList();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String[] labels = new String[promotions.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = promotions.get(i).getDescription();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.lbl_pick_promotion)
                .setItems(labels, (dialog, which) ->
                        ((GenericItemSelectionListener) requireActivity()).onGenericItemSelected(promotions.get(which)))
                .create();
    }
}
