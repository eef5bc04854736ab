package co.fenlafen.android.util;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import co.fenlafen.android.R;
import co.fenlafen.android.model.Badges;
import co.fenlafen.android.model.Currency;
import co.fenlafen.android.model.Money;
import co.fenlafen.android.model.PointCurrency;
import co.fenlafen.android.model.Points;
import co.fenlafen.android.model.Promotion;
import co.fenlafen.android.model.Reward;
import co.fenlafen.android.model.UserData;
import co.fenlafen.android.service.Services;

/** Reward amounts: checking, parsing, input restrictions and building rewards. */
public class RewardUtils {
    /** What a money field may hold while typing: digits with up to 2 decimals */
    private static final Pattern MONEY_INPUT = Pattern.compile("\\d*([.,]\\d{0,2})?");
    private static final long MAX_POINTS = 9_999_999;

    public static Currency getMyCurrency(Context context) {
        return Services.get().getUserService().getSettings().getMyCurrency();
    }

    /** A positive amount with at most the currency's decimals and at most maxAmount (when > 0); else the message is shown */
    public static boolean isValidMoneyAmount(EditText field, int maxAmount, boolean optional, @StringRes int missingRes, @StringRes int invalidRes, Consumer<String> showMessage) {
        Context context = field.getContext();
        try {
            parseMoneyAmount(field, maxAmount, optional, null, context.getString(missingRes), context.getString(invalidRes), false);
            return true;
        } catch (IllegalArgumentException e) {
            showMessage.accept(e.getMessage());
            return false;
        }
    }

    /** A whole number from 1 to my points balance (9,999,999 when unknown); else the error is set on the field */
    public static boolean isValidPointsAmount(EditText field, boolean optional, @StringRes int missingRes, @StringRes int invalidRes, @StringRes int tooBigRes) {
        String text = StringUtils.trimToNull(field.getText().toString());
        Integer error = null;
        if (text == null) {
            error = optional ? null : missingRes;
        } else {
            try {
                long points = Long.parseLong(text);
                error = points <= 0 ? Integer.valueOf(invalidRes) : points > getMyPoints() ? Integer.valueOf(tooBigRes) : null;
            } catch (NumberFormatException e) {
                error = invalidRes;
            }
        }
        if (error != null) {
            field.setError(field.getContext().getString(error));
        }
        return error == null;
    }

    private static long getMyPoints() {
        Integer points = UserData.pointsBalance(Services.get().getUserService().getMyUserDataOpt());
        return points == null ? MAX_POINTS : points;
    }

    /** The 7-argument form, with the error set on the field */
    public static BigDecimal parseMoneyAmount(EditText field, Integer maxAmount, boolean optional, Currency currency, String missingMsg, String invalidMsg) {
        return parseMoneyAmount(field, maxAmount, optional, currency, missingMsg, invalidMsg, true);
    }

    /** The field's amount at the currency's scale, null when empty and optional; else throws IllegalArgumentException (message set on the field with showError) */
    public static BigDecimal parseMoneyAmount(EditText field, Integer maxAmount, boolean optional, @Nullable Currency currency, String missingMsg, String invalidMsg, boolean showError) {
        String text = StringUtils.trimToNull(field.getText().toString());
        BigDecimal amount = null;
        String error = null;
        if (text == null) {
            error = optional ? null : missingMsg;
        } else {
            try {
                amount = new BigDecimal(text.replace(',', '.'));
                if (amount.signum() <= 0 || amount.stripTrailingZeros().scale() > fractionDigits(currency)) {
                    error = invalidMsg;
                } else if (maxAmount != null && maxAmount > 0 && amount.compareTo(BigDecimal.valueOf(maxAmount)) > 0) {
                    error = field.getContext().getString(R.string.error_amount_max_frm, maxAmount);
                }
            } catch (NumberFormatException e) {
                error = invalidMsg;
            }
        }
        if (error != null) {
            if (showError) {
                field.setError(error);
            }
            throw new IllegalArgumentException(error);
        }
        return amount == null ? null : amount.setScale(fractionDigits(currency));
    }

    private static int fractionDigits(@Nullable Currency currency) {
        try {
            return Math.max(0, java.util.Currency.getInstance(currency.getCode()).getDefaultFractionDigits());
        } catch (RuntimeException e) {
            return 2;
        }
    }

    /** Labels the money fields (restricted at once with applyNow); returns their max length: the max's digits plus decimals, else defaultMaxLength */
    public static int setupMoneyContentRestrictions(int maxAmount, int defaultMaxLength, boolean applyNow, @StringRes int labelRes, EditText... fields) {
        int maxLength = maxAmount > 0 ? String.valueOf(maxAmount).length() + 3 : defaultMaxLength;
        for (EditText field : fields) {
            field.setContentDescription(field.getContext().getString(labelRes));
        }
        if (applyNow) {
            toggleAmountFieldsContentRestrictionsState(true, maxLength, fields);
        }
        return maxLength;
    }

    /** The max length always; with money on, only digits with up to 2 decimals can be typed */
    public static void toggleAmountFieldsContentRestrictionsState(boolean money, int maxLength, EditText... fields) {
        InputFilter length = new InputFilter.LengthFilter(maxLength);
        InputFilter decimals = (source, start, end, dest, dstart, dend) -> {
            String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
            return MONEY_INPUT.matcher(result).matches() ? null : "";
        };
        for (EditText field : fields) {
            field.setFilters(money ? new InputFilter[]{length, decimals} : new InputFilter[]{length});
        }
    }

    /** Shows the reward's money amount, else its points */
    public static void populateReward(EditText field, @Nullable Reward reward) {
        if (reward != null && reward.hasMoney()) {
            field.setText(reward.getMoney().getAmount());
        } else if (reward != null && reward.hasPoints()) {
            field.setText(String.valueOf(reward.getPoints().getAmount()));
        }
    }

    /** The reward of the type (money in my currency); null when its amount, badge or promotion is missing */
    public static Reward getReward(RewardType type, @Nullable String amountText, @Nullable Badges.Badge badge, @Nullable Promotion promotion) {
        String text = StringUtils.trimToNull(amountText);
        Reward reward = new Reward();
        switch (type) {
            case MONEY:
                if (text == null) {
                    return null;
                }
                Currency currency = getMyCurrency(null);
                reward.setMoney(new Money(new BigDecimal(text.replace(',', '.')).setScale(fractionDigits(currency), java.math.RoundingMode.HALF_UP), currency));
                return reward;
            case POINTS:
                return text == null ? null : Reward.valueOf(new Points(Integer.parseInt(text), PointCurrency.POINTS));
            case VOUCHER:
                reward.setVouchers(1);
                return reward;
            case BADGE:
                reward.setBadges(badge == null ? null : new ArrayList<>(Collections.singletonList(badge)));
                return badge == null ? null : reward;
            default:
                reward.setPromotions(promotion == null ? null : new ArrayList<>(Collections.singletonList(promotion)));
                return promotion == null ? null : reward;
        }
    }
}
