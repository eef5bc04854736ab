package co.fenlafen.android.util;

import android.content.Context;

import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.List;

import co.fenlafen.android.R;
import co.fenlafen.android.model.Currency;
import co.fenlafen.android.model.Settings;

/** What a post can give: money, points, a voucher, a badge or a promotion. */
public enum RewardType {
    MONEY(0), POINTS(R.string.reward_points), VOUCHER(R.string.reward_voucher),
    BADGE(R.string.reward_badge), PROMOTION(R.string.reward_promotion);

    @StringRes
    private final int nameResId;

    RewardType(@StringRes int nameResId) {
        this.nameResId = nameResId;
    }

    /** The types the settings offer, in their order (unknown names skipped); money and points by default */
    public static List<RewardType> listRewardTypes(Settings settings) {
        List<RewardType> types = new ArrayList<>();
        if (settings.getRewardTypes() == null) {
            types.add(MONEY);
            types.add(POINTS);
            return types;
        }
        for (String name : settings.getRewardTypes()) {
            for (RewardType type : values()) {
                if (type.name().equals(name) && !types.contains(type)) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    public static List<String> listRewardNames(Context context, List<RewardType> types, Currency currency) {
        List<String> names = new ArrayList<>();
        for (RewardType type : types) {
            names.add(getRewardName(context, type, currency));
        }
        return names;
    }

    /** Money is named by its currency, e.g. "EUR" */
    public static String getRewardName(Context context, RewardType type, Currency currency) {
        return type == MONEY ? currency.toString() : context.getString(type.nameResId);
    }
}
