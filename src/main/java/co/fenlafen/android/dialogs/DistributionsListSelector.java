/*
 * A multi-choice dialog over distribution targets. The current text is turned back into areas, and
 * their indexes start checked. The checked indexes are mapped back to areas for the callback.
 */
package co.fenlafen.android.dialogs;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import co.fenlafen.android.R;
import co.fenlafen.android.bounty.BountyUtils;
import co.fenlafen.android.model.Bounty;

/** Picks distribution groups among the targets; the groups the current text names start checked. */
public class DistributionsListSelector {

    public static void show(Context context, List<Bounty.Distribution.Area> targets, String currentText, Consumer<List<Bounty.Distribution.Area>> callback) {
        // The text is split on ";" and each part is trimmed, so "North; South" checks the targets
        // whose text is North or South.
        List<Bounty.Distribution.Area> current = BountyUtils.filterSelectedDistributionAreas(targets, currentText, "; ");
        List<Integer> checked = new ArrayList<>();
        // The dialog works by index, so each selected area becomes its position in targets.
        for (int i = 0; i < targets.size(); i++) {
            if (current.contains(targets.get(i))) {
                checked.add(i);
            }
        }
        new MaterialDialog.Builder(context)
                .title(R.string.lbl_send_to)
                .items(BountyUtils.distributionAreasToTextList(targets))
                .itemsCallbackMultiChoice(checked.toArray(new Integer[0]), (dialog, which, text) -> {
                    List<Bounty.Distribution.Area> selection = new ArrayList<>();
                    // which holds the checked positions, mapped back to areas in the same order as
                    // targets.
                    for (Integer i : which) {
                        selection.add(targets.get(i));
                    }
                    callback.accept(selection);
                    // Returning true accepts the selection.
                    return true;
                })
                .positiveText(android.R.string.ok)
                .show();
    }
}
