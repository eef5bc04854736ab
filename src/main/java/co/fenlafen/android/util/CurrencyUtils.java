package co.fenlafen.android.util;

import android.content.Context;

import java.math.BigDecimal;
import java.text.NumberFormat;

import co.fenlafen.android.R;
import co.fenlafen.android.model.Money;

/** Money and points as text. */
public class CurrencyUtils {
    /** E.g. "€100.00" in the device's locale; amount and code for an unknown currency */
    public static String formatMoney(Context context, Money money) {
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance(context.getResources().getConfiguration().locale);
            format.setCurrency(java.util.Currency.getInstance(money.getCurrency()));
            return format.format(new BigDecimal(money.getAmount()));
        } catch (RuntimeException e) {
            return money.getAmount() + " " + money.getCurrency();
        }
    }

    /** "point" or "points" */
    public static CharSequence getPointsNoun(Context context, int count) {
        return context.getResources().getQuantityString(R.plurals.points_noun, count);
    }
}
