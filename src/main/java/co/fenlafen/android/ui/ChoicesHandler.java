/*
 * Builds and reads the option rows of a survey editor inside the given container. setup fills the
 * container from an existing survey or with two blank rows, and addNewOption appends one more row.
 * validateChoices checks what the user typed, and populateSurveyOptions writes the rows back into
 * a survey. The rows list holds each row's fields in the order they were added, and the reading
 * methods use only that list, so setup must run before them.
 */
package co.fenlafen.android.ui;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import co.fenlafen.android.R;
import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.Reward;
import co.fenlafen.android.model.Survey;
import co.fenlafen.android.util.RewardType;
import co.fenlafen.android.util.RewardUtils;

/**
 * The options of a survey post, one row each in the container: the option's text and an optional
 * amount (what choosing it gives or pledges).
 */
public class ChoicesHandler {
    private static final int MIN_CHOICES = 2;
    private static final int SCORE_OPTIONS = 5;

    private final LinearLayout container;
    /**
     * Each entry is {text field, amount field}; validation and population read index 0 and index
     * 1.
     */
    private final List<EditText[]> rows = new ArrayList<>();

    /** All survey posts (type) use the same rows */
    public ChoicesHandler(LinearLayout container, Bounty.BountyType type) {
        this.container = container;
    }

    /** The survey's options, or two empty rows for a new one */
    public void setup(@Nullable Survey survey) {
        // Clearing both the views and the rows list keeps them in step when setup is called again.
        container.removeAllViews();
        rows.clear();
        if (survey != null && survey.getOptions() != null && !survey.getOptions().isEmpty()) {
            for (Survey.Option option : survey.getOptions().values()) {
                Reward reward = option.getReward();
                // A reward's money amount takes precedence over its points; an option with neither
                // gets an empty amount field.
                addRow(option.getText(), reward == null ? null
                        : reward.hasMoney() ? reward.getMoney().getAmount()
                        : reward.hasPoints() ? String.valueOf(reward.getPoints().getAmount()) : null);
            }
        } else {
            for (int i = 0; i < MIN_CHOICES; i++) {
                addRow(null, null);
            }
        }
    }

    public void addNewOption() {
        addRow(null, null)[0].requestFocus();
    }

    private EditText[] addRow(String text, String amount) {
        LinearLayout row = new LinearLayout(container.getContext());
        EditText textEt = new EditText(container.getContext());
        textEt.setHint(R.string.hint_choice);
        textEt.setText(text);
        EditText amountEt = new EditText(container.getContext());
        amountEt.setHint(R.string.hint_amount);
        amountEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountEt.setText(amount);
        // Weights 3 and 1 over zero widths give the text three quarters of the row and the amount
        // one quarter.
        row.addView(textEt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
        row.addView(amountEt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        container.addView(row);
        EditText[] fields = {textEt, amountEt};
        rows.add(fields);
        return fields;
    }

    /**
     * At least two options, each with a text, no two alike, amounts valid and at most
     * maxMoneyAmount (when > 0); else the message is shown.
     */
    public boolean validateChoices(int maxMoneyAmount, Consumer<String> showMessage) {
        List<String> texts = new ArrayList<>();
        for (EditText[] row : rows) {
            String text = StringUtils.trimToNull(row[0].getText().toString());
            boolean hasAmount = StringUtils.isNotBlank(row[1].getText());
            // A row with neither text nor amount is ignored, so blank rows added by addNewOption
            // do not fail validation.
            if (text == null) {
                if (hasAmount) {
                    showMessage.accept(container.getContext().getString(R.string.error_choice_text_missing));
                    return false;
                }
                continue;
            }
            // The comparison uses trimmed, lower-cased text: "Yes" and " yes " both become "yes"
            // and are rejected as alike.
            if (texts.contains(text.toLowerCase(Locale.ROOT))) {
                showMessage.accept(container.getContext().getString(R.string.error_choices_alike));
                return false;
            }
            texts.add(text.toLowerCase(Locale.ROOT));
            // The amount is checked only when one was typed, and the first failing row's message
            // is the one shown.
            if (hasAmount && !RewardUtils.isValidMoneyAmount(row[1], maxMoneyAmount, true, R.string.bounty_amount_missing, R.string.bounty_amount_invalid, showMessage)) {
                return false;
            }
        }
        // This is counted after the loop: three rows of which only one has text fail here with the
        // too-few message.
        if (texts.size() < MIN_CHOICES) {
            showMessage.accept(container.getContext().getString(R.string.error_choices_too_few));
            return false;
        }
        return true;
    }

    /** Sets the options from the rows with a text, amounts as rewards of the type; a score survey without rows gets 1 to 5 */
    public void populateSurveyOptions(Survey survey, RewardType type) {
        Map<String, Survey.Option> options = new LinkedHashMap<>();
        for (EditText[] row : rows) {
            String text = StringUtils.trimToNull(row[0].getText().toString());
            if (text != null) {
                Reward reward;
                try {
                    // An amount that does not parse keeps the option, just without a reward,
                    // instead of dropping it.
                    reward = RewardUtils.getReward(type, row[1].getText().toString(), null, null);
                } catch (NumberFormatException e) {
                    reward = null;
                }
                addOption(options, text, reward);
            }
        }
        // A score survey whose rows are all blank gets the options "1" to "5", with ids o1 to o5.
        if (options.isEmpty() && Survey.SurveyType.SCORE.getName().equals(survey.getType())) {
            for (int score = 1; score <= SCORE_OPTIONS; score++) {
                addOption(options, String.valueOf(score), null);
            }
        }
        // An empty map is stored as null, not as an empty map.
        survey.setOptions(options.isEmpty() ? null : options);
    }

    /**
     * Ids follow the insertion count, so the third option added gets "o3"; the map only grows
     * here, which keeps the ids unique.
     */
    private static void addOption(Map<String, Survey.Option> options, String text, Reward reward) {
        Survey.Option option = new Survey.Option();
        option.setId("o" + (options.size() + 1));  // not a bare number, which the database would read back as a list index
        option.setText(text);
        option.setReward(reward);
        options.put(option.getId(), option);
    }
}
