package co.fenlafen.android.bounty;

import androidx.annotation.StringRes;

import co.fenlafen.android.R;
import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.Survey;

/** The kinds of post the create screen makes: a post type, and for surveys the survey's kind. */
public enum BountyUiType {
    BOUNTY(Bounty.BountyType.BOUNTY, R.string.hint_reward_amount),
    JOB(Bounty.BountyType.JOB, R.string.hint_pay),
    CLASSIFIED(Bounty.BountyType.CLASSIFIED, R.string.hint_amount),
    NEWS(Bounty.BountyType.NEWS, R.string.hint_amount),
    SURVEY(Bounty.BountyType.SURVEY, R.string.hint_reward_amount),
    SCORE(Bounty.BountyType.SURVEY, R.string.hint_reward_amount),
    CHECKLIST(Bounty.BountyType.SURVEY, R.string.hint_reward_amount),
    MCQ(Bounty.BountyType.SURVEY, R.string.hint_reward_amount),
    FUNDING(Bounty.BountyType.SURVEY, R.string.hint_amount);

    public final Bounty.BountyType bountyType;
    /** Hint of a money amount field */
    @StringRes
    public final int amountHintResId;
    /** Hint of a points amount field */
    @StringRes
    public final int pointsHintResId = R.string.hint_points;

    BountyUiType(Bounty.BountyType bountyType, @StringRes int amountHintResId) {
        this.bountyType = bountyType;
        this.amountHintResId = amountHintResId;
    }

    /** The kind of an existing post: a survey's by its survey type; BOUNTY for types not made here */
    public static BountyUiType of(Bounty bounty) {
        Bounty.BountyType type = bounty.getTypeAsEnum();
        Survey survey = bounty.getAsSurvey();
        for (BountyUiType uiType : values()) {
            if (uiType.bountyType == type && (!type.isSurveyType()
                    || (survey != null && uiType.name().toLowerCase(java.util.Locale.ROOT).equals(survey.getType())))) {
                return uiType;
            }
        }
        return type.isSurveyType() ? SURVEY : BOUNTY;
    }
}
