package co.fenlafen.android.bounty;

import android.app.Activity;
import android.view.View;

import java.util.EnumSet;

import co.fenlafen.android.R;

import static co.fenlafen.android.bounty.BountyUiType.*;

/**
 * The sections of the create-post screen, each with its view(s) and the post kinds it is on for
 * by default (OpManager.isFeatureEnabled lets the settings decide otherwise).
 */
public enum BountyUiFeature {
    DESCRIPTION(R.id.create_bounty_description_section, EnumSet.allOf(BountyUiType.class)),
    REWARD(R.id.create_bounty_reward_section, EnumSet.of(BOUNTY, JOB, SURVEY, SCORE, CHECKLIST, MCQ)),
    /** No view: an empty reward is accepted */
    REWARD_OPTIONAL(0, EnumSet.of(SURVEY, SCORE, CHECKLIST, MCQ)),
    GOAL(R.id.create_bounty_goal_section, EnumSet.of(FUNDING)),
    CHOICES(R.id.create_bounty_choices_section, EnumSet.of(SURVEY, CHECKLIST, MCQ, FUNDING)),
    TARGET_URL(R.id.create_bounty_target_url_section, EnumSet.of(NEWS, CLASSIFIED)),
    DIST_TARGET_GROUP(R.id.create_bounty_distribution_target_group_section, EnumSet.allOf(BountyUiType.class)),
    DIST_EXCLUDE_GROUP(R.id.create_bounty_distribution_exclude_group_section, EnumSet.of(BOUNTY, JOB, SURVEY, SCORE, CHECKLIST, MCQ, FUNDING)),
    EXPIRY_DATE(R.id.create_bounty_expiry_section, EnumSet.complementOf(EnumSet.of(NEWS))),
    CATEGORY(R.id.create_bounty_category_section, EnumSet.of(CLASSIFIED)),
    DISPLAY_IN(R.id.create_bounty_show_in_section, EnumSet.allOf(BountyUiType.class)),
    SCHEDULE_FOR(R.id.create_bounty_schedule_for_section, EnumSet.allOf(BountyUiType.class)),
    POST_ON_BEHALF_OF(R.id.create_bounty_post_for_section, EnumSet.of(JOB, NEWS)),
    AUTO_CANCEL(R.id.create_bounty_auto_close, EnumSet.of(BOUNTY)),
    PRICE(R.id.create_bounty_price_section, EnumSet.of(CLASSIFIED)),
    REWARD_RECEIVERS(R.id.create_bounty_reward_receivers_section, EnumSet.of(BOUNTY)),
    RATING_VALUE(R.id.create_bounty_rating_value_container, EnumSet.of(NEWS)),
    DISTRIBUTION_AREA(R.id.create_bounty_distribution_area_section, EnumSet.of(BOUNTY, JOB, CLASSIFIED));

    private final int sectionId;
    private final EnumSet<BountyUiType> types;

    BountyUiFeature(int sectionId, EnumSet<BountyUiType> types) {
        this.sectionId = sectionId;
        this.types = types;
    }

    /** Whether the section belongs to posts of the type by default */
    public boolean appliesTo(BountyUiType type) {
        return types.contains(type);
    }

    /** Shows or hides the section (the same views for every type) */
    public void updateVisibility(Activity activity, BountyUiType type, boolean visible) {
        View section = sectionId == 0 ? null : activity.findViewById(sectionId);
        if (section != null) {
            section.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
