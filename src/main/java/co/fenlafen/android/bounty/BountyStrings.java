package co.fenlafen.android.bounty;

import android.content.Context;

import co.fenlafen.android.R;
import co.fenlafen.android.model.Bounty;

/** Texts about posts. */
public class BountyStrings {

    /** The type in words, e.g. "job" */
    public static String getBountyTypeAsText(Context context, Bounty.BountyType type) {
        return context.getResources().getStringArray(R.array.bounty_type_names)[type.ordinal()];
    }
}
