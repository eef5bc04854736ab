/*
 * Builds the screen that creates or edits a post, showing only the sections that OpManager enables
 * for the current UI type. onCreate reads each feature flag, wires the views for enabled sections,
 * fills them from editBounty in edit mode, and starts background loads of distribution targets,
 * badges and promotions. Picks made in badge, promotion and member dialogs come back through
 * onGenericItemSelected. isValidBounty checks the inputs, and saveExtraData copies the screen
 * state into a Bounty. Both re-test the flags that onCreate used, because views for disabled
 * sections are never looked up and stay null. Several views keep their chosen value in their tag,
 * and saveExtraData reads it from there.
 */
package co.fenlafen.android.bounty;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import co.fenlafen.android.R;
import co.fenlafen.android.dialogs.DistributionsListSelector;
import co.fenlafen.android.groups.SelectableMembersFragment;
import co.fenlafen.android.model.Badges;
import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.Currency;
import co.fenlafen.android.model.DistributionTargetsResult;
import co.fenlafen.android.model.EdgeApiData;
import co.fenlafen.android.model.Lists;
import co.fenlafen.android.model.Money;
import co.fenlafen.android.model.Promotion;
import co.fenlafen.android.model.Reward;
import co.fenlafen.android.model.Settings;
import co.fenlafen.android.model.Survey;
import co.fenlafen.android.model.User;
import co.fenlafen.android.service.BaseService;
import co.fenlafen.android.service.OpManager;
import co.fenlafen.android.service.Services;
import co.fenlafen.android.ui.ChoicesHandler;
import co.fenlafen.android.ui.ExpiryDialogFragment;
import co.fenlafen.android.ui.ListManager;
import co.fenlafen.android.ui.PlaceAutocompleteAdapter;
import co.fenlafen.android.ui.Salute;
import co.fenlafen.android.ui.SwitchWDrawableView;
import co.fenlafen.android.util.AppUtil;
import co.fenlafen.android.util.CurrencyUtils;
import co.fenlafen.android.util.DateUtil;
import co.fenlafen.android.util.GenericItemSelectionListener;
import co.fenlafen.android.util.MemberUtils;
import co.fenlafen.android.util.ObjectUtil;
import co.fenlafen.android.util.PickBadgeDialogFragment;
import co.fenlafen.android.util.PickPromotionDialogFragment;
import co.fenlafen.android.util.PointsUtils;
import co.fenlafen.android.util.Producer;
import co.fenlafen.android.util.RewardType;
import co.fenlafen.android.util.RewardUtils;
import co.fenlafen.android.util.ViewUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Places;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Implements GenericItemSelectionListener so the badge, promotion and member pickers can hand
 * their choice back to this activity.
 */
public class CreatePostActivity extends BaseCreateActivity implements GenericItemSelectionListener {
    /**
     * Created only for survey-type bounties and null otherwise, so validation and saving both
     * check for null before using it.
     */
    private ChoicesHandler mChoicesHandler;

    /**
     * Looked up only when hasDistExcludeGroup is set. Its text holds area names joined by "; ",
     * which getAreasByText splits again on save.
     */
    private EditText mInfoExcludeGroup;
    private boolean hasDistExcludeGroup;

    /**
     * Runs the checks in a fixed order: description, reward, goal, choices, then target URL. It
     * returns false at the first failure, after putting an error on the field or showing a
     * message, and returns true only when every enabled check passes.
     */
    @Override
    boolean isValidBounty() {
        if (BountyUiFeature.DESCRIPTION.appliesTo(mType)) {
            String description = StringUtils.trimToNull(mBountyDescription.getText().toString());
            // News posts may have an empty description; every other type that shows the field must
            // fill it.
            if (mType != BountyUiType.NEWS && description == null) {
                mBountyDescription.setError(getString(R.string.bounty_desc_missing));
                return false;
            }
        }
        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.REWARD)) {
            // With REWARD_OPTIONAL enabled, an empty amount passes and only a malformed or too
            // large one fails.
            final boolean optional = OpManager.isFeatureEnabled(mType, BountyUiFeature.REWARD_OPTIONAL);
            // Only money and points have a typed amount to check. Voucher, badge and promotion
            // rewards pass this step unchanged.
            switch (mCurrentRewardType) {
                case MONEY:
                    if (!RewardUtils.isValidMoneyAmount(mBountyAmount, mMoneyMaxAmount, optional, R.string.bounty_amount_missing, R.string.bounty_amount_invalid, this::showMessage)) {
                        return false;
                    }
                    break;
                case POINTS:
                    if (!RewardUtils.isValidPointsAmount(mBountyAmount, optional, R.string.bounty_amount_missing, R.string.bounty_amount_invalid, R.string.bounty_amount_too_big)) {
                        return false;
                    }
                    break;
            }
        }
        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.GOAL)) {
            final Currency myCurrency = RewardUtils.getMyCurrency(this);
            // The goal is mandatory, while the minimum goal below is validated with optional set
            // to true, so it may be left blank.
            final boolean optional = false;
            if (!RewardUtils.isValidMoneyAmount(mGoalEt, mGoalMaxAmount, optional, R.string.bounty_goal_missing, R.string.error_invalid_value, this::showMessage)) {
                return false;
            }
            if (!RewardUtils.isValidMoneyAmount(mMinGoalEt, mGoalMaxAmount, true, R.string.bounty_min_goal_missing, R.string.error_invalid_value, this::showMessage)) {
                return false;
            }
            // Both values are parsed again after validation so they can be compared as BigDecimal
            // in the user's currency.
            BigDecimal amount = RewardUtils.parseMoneyAmount(mGoalEt, mGoalMaxAmount, optional, myCurrency, getString(R.string.bounty_goal_missing), getString(R.string.error_invalid_value));
            BigDecimal minAmount = RewardUtils.parseMoneyAmount(mMinGoalEt, mGoalMaxAmount, true, myCurrency, getString(R.string.bounty_min_goal_missing), getString(R.string.error_invalid_value));
            // The goal must be at least the minimum. For example, goal 100 and minimum 150 gives
            // 100 - 150 = -50, which is below zero, so the minimum field gets an error that quotes
            // 100. A blank minimum parses to null and skips the check.
            if (minAmount != null && amount.subtract(minAmount).compareTo(BigDecimal.ZERO) < 0) {
                mMinGoalEt.setError(getString(R.string.min_goal_error_frm, CurrencyUtils.formatMoney(this, new Money(amount, myCurrency))));
                return false;
            }
        }
        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.CHOICES)) {
            // The choices are checked against mGoalMaxAmount, which stays 0 unless the goal
            // section set it in onCreate.
            if (mChoicesHandler != null && !mChoicesHandler.validateChoices(mGoalMaxAmount, this::showMessage)) {
                return false;
            }
        }
        // A target URL is required for every type with the feature except news. mTargetUrlEt is
        // found in onCreate under the same flag, so it is set whenever this runs.
        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.TARGET_URL) && mType != BountyUiType.NEWS) {
            if (StringUtils.isEmpty(mTargetUrlEt.getText().toString())) {
                mTargetUrlEt.setError(getString(R.string.error_field_required));
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mType, editBounty, mIsInEditMode and mBountyCreationContext are read right after this
        // call, so it must come first.
        super.onCreate(savedInstanceState);

        hasDistTargetGroup = OpManager.isFeatureEnabled(mType, BountyUiFeature.DIST_TARGET_GROUP);
        if (hasDistTargetGroup && editBounty.isSubBounty()) {
            // not allow to edit the distribution for sub bounty
            hasDistTargetGroup = false;
            BountyUiFeature.DIST_TARGET_GROUP.updateVisibility(this, mType, false);
        } else if (!hasDistTargetGroup && mBountyCreationContext != null && mBountyCreationContext.getTargetGroup() != null) {
            hasDistTargetGroup = true;
            // always add the group
            BountyUiFeature.DIST_TARGET_GROUP.updateVisibility(this, mType, true);
        }
        // mInfoTargetGroup is assigned only here, so saveExtraData reads it only when
        // hasDistTargetGroup is true.
        if (hasDistTargetGroup) {
            mInfoTargetGroup = findViewById(R.id.create_bounty_distribution_target_group);
            mInfoTargetGroup.setOnClickListener(v -> showDistributionSelector(mInfoTargetGroup));
            // In edit mode the existing include areas are shown as text, which saveExtraData later
            // turns back into areas.
            if (editBounty.getDistribution() != null && !editBounty.getDistribution().isIncludesEmpty()) {
                mInfoTargetGroup.setText(editBounty.getDistribution().getTargetArea());
            }
            // the separator and group area are only shown once distribution areas are available
            View separator = findViewById(R.id.create_bounty_distribution_target_separator);
            ViewUtils.hide(separator);
            // Uses the cached targets if there are any, otherwise fetches them. The separator and
            // group area reappear only when at least one area comes back.
            getDistributionAreas(areas -> {
                if (areas != null && !areas.isEmpty()) {
                    ViewUtils.show(separator, findViewById(R.id.create_bounty_distribution_group_area));
                }
            });
        }
        hasDistExcludeGroup = OpManager.isFeatureEnabled(mType, BountyUiFeature.DIST_EXCLUDE_GROUP);
        // Passing the flag hides the exclude-group row when the feature is off, and shows it
        // otherwise.
        BountyUiFeature.DIST_EXCLUDE_GROUP.updateVisibility(this, mType, hasDistExcludeGroup);
        if (hasDistExcludeGroup) {
            mInfoExcludeGroup = findViewById(R.id.create_bounty_distribution_exclude_group);
            mInfoExcludeGroup.setOnClickListener(v -> showDistributionSelector(mInfoExcludeGroup));
            if (editBounty.getDistribution() != null && !editBounty.getDistribution().isExcludesEmpty()) {
                mInfoExcludeGroup.setText(editBounty.getDistribution().getExcludeArea());
            }
        }

        if (hasDistTargetGroup || hasDistExcludeGroup) {
            // A null consumer only fills mDistributionTargets. getAreasByText needs that cache on
            // save to match the typed names to areas.
            refreshDistributionTargets(null);
        }

        hasExpiryFeature = OpManager.isFeatureEnabled(mType, BountyUiFeature.EXPIRY_DATE);
        BountyUiFeature.EXPIRY_DATE.updateVisibility(this, mType, hasExpiryFeature);
        if (hasExpiryFeature) {
            mClearExpiry = findViewById(R.id.create_bounty_expiry_clear_toggle);
            // The clear toggle switches expiry off. saveExtraData then stores null instead of a
            // date.
            mClearExpiry.setOnClickListener(v -> updateExpiryState(true));

            mAddExpiryTimeTv = findViewById(R.id.create_bounty_expiry_time_add);
            mAddExpiryTimeTv.setText(getString(R.string.frm_length));
            // The add button switches expiry on and opens the length dialog at once. mExpiryDateTv
            // is read when the click happens, so assigning it below is fine.
            mAddExpiryTimeTv.setOnClickListener(v -> {
                updateExpiryState(false);
                mExpiryDateTv.callOnClick();
            });

            mExpiryDateTv = findViewById(R.id.create_bounty_expiry_date_tv);
            mExpiryDateTv.setOnClickListener(v -> {
                // The dialog opens only while expiry is enabled, because the date view stays
                // clickable even when it is not shown.
                if (isExpiryEnabled) {
                    ExpiryDialogFragment.newInstance(this, mExpiryLengthReferenceTime, getExpiryDate(), this::updateExpiryDate).show();
                }
            });

            // one day for surveys, one week otherwise
            mDefaultExpiryDate = System.currentTimeMillis() + (mType == BountyUiType.SURVEY ? DateUtils.DAY_IN_MILLIS : DateUtils.WEEK_IN_MILLIS);
            long expiryDate = ObjectUtil.firstNonNull(editBounty.getExpiresAt(), 0L);
            // New posts, and edits whose stored expiry is missing or not positive, start disabled
            // with the default date. An edit with a stored expiry starts enabled and shows that
            // date. For example, an expiresAt of 0 gives the disabled state plus the default date.
            updateExpiryState(!mIsInEditMode || expiryDate <= 0);
            updateExpiryDate(!mIsInEditMode || expiryDate <= 0 ? mDefaultExpiryDate : expiryDate);
        }
        // The category section is always hidden on this screen.
        BountyUiFeature.CATEGORY.updateVisibility(this, mType, false);

        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.DISPLAY_IN)) {
            // Sub-bounties get no lists. Other posts get the postable lists for the bounty type,
            // keeping only lists that have a name.
            showInLists = editBounty.isSubBounty() ?  Collections.emptyList(): AppUtil.filter(new ListManager(this).getPostableListDefs(mType.bountyType, false), listDef -> StringUtils.isNotEmpty(listDef.getName()));
            if (showInLists.isEmpty()) {
                BountyUiFeature.DISPLAY_IN.updateVisibility(this, mType, false);
            } else {
                mShowInEt = findViewById(R.id.create_bounty_show_in_et);
                // The default is the first list. In edit mode the first list that contains the
                // bounty is chosen instead.
                int selectedIdx = 0;
                if (mIsInEditMode) {
                    for (int idx = 0; idx < showInLists.size(); idx++) {
                        if (showInLists.get(idx).isListOf(editBounty)) {
                            selectedIdx = idx;
                            break;
                        }
                    }
                }
                mShowInEt.setText(showInLists.get(selectedIdx).getName());
                // The tag keeps the selected index. The chooser dialog and saveExtraData both read
                // it back.
                mShowInEt.setTag(selectedIdx);

                final List<String> listNames = ListManager.getListNames(showInLists);
                mShowInEt.setOnClickListener(v -> {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                            .title(R.string.lbl_show_in)
                            .items(listNames);
                    // If the tag is not an Integer, index 0 is checked.
                    int checked = (mShowInEt.getTag() instanceof Integer) ? (int) mShowInEt.getTag() : 0;
                    builder.itemsCallbackSingleChoice(checked, (dialog, itemView, which, text) -> {
                        mShowInEt.setText(listNames.get(which));
                        mShowInEt.setTag(which);
                        return true;
                    }).show();
                });
            }
        }
        hasScheduleFor = OpManager.isFeatureEnabled(mType, BountyUiFeature.SCHEDULE_FOR);
        // Sub-bounties cannot be scheduled, so the section is hidden and hasScheduleFor is
        // cleared. saveExtraData then skips setPostAt.
        if (hasScheduleFor && editBounty.isSubBounty()) {
            hasScheduleFor = false;
            BountyUiFeature.SCHEDULE_FOR.updateVisibility(this, mType, false);
        }
        if (hasScheduleFor) {
            mScheduleForEt = findViewById(R.id.create_bounty_schedule_for_et);
            mClearScheduleFor = findViewById(R.id.create_bounty_schedule_for_clear_btn);
            if (mIsInEditMode && editBounty.getPostAt() != null) {
                // The tag keeps the scheduled time as a Long, which saveExtraData casts back. A
                // null tag means the post goes out immediately.
                mScheduleForEt.setTag(editBounty.getPostAt());
                mScheduleForEt.setText(DateUtil.getFormattedTimestamp(this, editBounty.getPostAt()));
                mClearScheduleFor.setVisibility(View.VISIBLE);
            }
            mScheduleForEt.setOnClickListener(v -> {
                // Once the picker reports a choice, the text turns black and the clear button
                // appears.
                ViewUtils.editDateTime(mScheduleForEt, getString(R.string.lbl_schedule_for), true, () -> {
                    mScheduleForEt.setTextColor(ContextCompat.getColor(this, R.color.color_black));
                    mClearScheduleFor.setVisibility(View.VISIBLE);
                });
            });
            mClearScheduleFor.setOnClickListener(v -> {
                // Clearing restores the greyed immediate label and a null tag, so saving sends no
                // post time.
                mScheduleForEt.setText(R.string.lbl_immediate);
                mScheduleForEt.setTextColor(ContextCompat.getColor(this, R.color.color_black_40op));
                mScheduleForEt.setTag(null);
                mClearScheduleFor.setVisibility(View.GONE);
            });
        }

        hasOnBehalfOf = OpManager.isFeatureEnabled(mType, BountyUiFeature.POST_ON_BEHALF_OF);
        if (hasOnBehalfOf && editBounty.isSubBounty()) {
            hasOnBehalfOf = false;
            BountyUiFeature.POST_ON_BEHALF_OF.updateVisibility(this, mType, false);
        }
        if (hasOnBehalfOf) {
            mOnBehalfOfEt = findViewById(R.id.create_bounty_post_for_et);
            // The tag keeps the chosen User. When it is null, the label shows the poster as
            // "myself" in grey and saveExtraData stores no on-behalf-of user.
            if (mIsInEditMode && editBounty.getOnBehalfOf() != null) {
                mOnBehalfOfEt.setTag(editBounty.getOnBehalfOf());
                mOnBehalfOfEt.setText(editBounty.getOnBehalfOf().getName());
                mOnBehalfOfEt.setTextColor(ContextCompat.getColor(this, R.color.color_black));
            } else {
                mOnBehalfOfEt.setText(R.string.lbl_myself);
                mOnBehalfOfEt.setTextColor(ContextCompat.getColor(this, R.color.color_black_40op));
            }
            // The member picker returns its choice as a User through onGenericItemSelected, which
            // updates this field.
            mOnBehalfOfEt.setOnClickListener(v -> SelectableMembersFragment.newInstance().show(getSupportFragmentManager(), null));
        }

        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.TARGET_URL)) {
            mTargetUrlEt = findViewById(R.id.create_bounty_target_url_et);
            if (mIsInEditMode) {
                mTargetUrlEt.setText(editBounty.getTargetUrl());
            }
        }

        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.AUTO_CANCEL)) {
            mAutoCloseSwitch = findViewById(R.id.create_bounty_auto_close);
            if (mIsInEditMode) {
                mAutoCloseSwitch.setChecked(editBounty.isAutoClose());
            }
        }

        // Funding posts always get the reward section, even without the REWARD feature, but they
        // are limited to money.
        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.REWARD) || mType == BountyUiType.FUNDING) {
            mRewardFieldTv = findViewById(R.id.create_bounty_reward_field);
            mRewardSpinner = findViewById(R.id.create_bounty_amount_type_spinner);

            final Settings settings = Services.get().getUserService().getSettings();
            mRewardTypes = mType == BountyUiType.FUNDING ? Collections.singletonList(RewardType.MONEY) : RewardType.listRewardTypes(settings);
            // Spinner entries follow mRewardTypes exactly, so a spinner position is also an index
            // into that list.
            ViewUtils.setupSpinnerContent(mRewardSpinner, RewardType.listRewardNames(this, mRewardTypes, settings.getMyCurrency()), null);

            if (mRewardTypes.contains(RewardType.BADGE)) {
                // Badges and promotions load in the background into fields that stay null until
                // the reply arrives. Until then the pick handlers show a progress message instead
                // of a picker.
                Services.get().getSystemService().listBadges(editBounty, result -> mListBadgesResult = (EdgeApiData.ListBadgesResult) result.getData());
            }
            if (mRewardTypes.contains(RewardType.PROMOTION)) {
                Services.get().getSystemService().listPromotions(editBounty, result -> mListPromotionsResult = (EdgeApiData.ListPromotionsResult) result.getData());
            }
            // Tapping the reward label reopens the promotion picker if a promotion is chosen, and
            // the badge picker otherwise.
            mRewardFieldTv.setOnClickListener(v -> {
                if (mPromotion != null) {
                    onPromotionRewardSelected();
                } else {
                    onBadgeRewardSelected();
                }
            });

            if (mIsInEditMode) {
                Reward reward = editBounty.getReward();
                // The starting type comes from the stored reward in priority order: money (also
                // used for a null or empty reward), points, vouchers, badges, then promotions. A
                // reward holding both money and points therefore starts as MONEY.
                if (reward == null || reward.isEmpty() || reward.hasMoney()) {
                    mCurrentRewardType = RewardType.MONEY;
                } else if (reward.hasPoints()) {
                    mCurrentRewardType = RewardType.POINTS;
                } else if (reward.hasVouchers()) {
                    mCurrentRewardType = RewardType.VOUCHER;
                } else if (reward.hasBadges()) {
                    mCurrentRewardType = RewardType.BADGE;
                    mBadge = ObjectUtil.getFirst(reward.getEffectiveBadges());
                    refreshAmountField(mBadge.getInfo());
                } else if (reward.hasPromotions()) {
                    mCurrentRewardType = RewardType.PROMOTION;
                    mPromotion = ObjectUtil.getFirst(reward.getPromotions());
                    refreshAmountField(mPromotion);
                }
                mRewardSpinner.setSelection(mRewardTypes.indexOf(mCurrentRewardType));
            } else {
                // New posts start with the first offered reward type, which replaces the MONEY
                // default of the field.
                mCurrentRewardType = mRewardTypes.get(0);
            }
            int idxMoney = mRewardTypes.indexOf(RewardType.MONEY);
            // The money limit is only worked out when money is offered. The last argument says
            // whether money is the first spinner entry.
            if (idxMoney >= 0) {
                mMoneyMaxAmount = getMoneyAmount(mMoneyMaxAmount, settings, () -> settings.getMaxMoneyAmount());
                mAmountMaxLength = RewardUtils.setupMoneyContentRestrictions(mMoneyMaxAmount, DEFAULT_AMOUNT_MAX_LENGTH, idxMoney == 0, R.string.reward, mBountyAmount);
            } else {
                mAmountMaxLength = DEFAULT_AMOUNT_MAX_LENGTH;
            }

            // The listener is attached after a post, with a 1000 ms delay in edit mode. This keeps
            // the initial or restored selection from counting as a user change, which for a badge
            // or promotion would reopen the picker.
            mRewardSpinner.postDelayed(() -> mRewardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    refreshRewardSelection(mRewardTypes.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            }), mIsInEditMode ? 1000 : 0);
        }
        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.PRICE)) {
            mPriceET = findViewById(R.id.create_bounty_price_et);
            TextView priceCurrency = findViewById(R.id.create_bounty_price_currency);
            // In edit mode a stored money amount fills the price field.
            if (mIsInEditMode && editBounty.getReward() != null && editBounty.getReward().hasMoney()) {
                mPriceET.setText(editBounty.getReward().getMoney().getAmount());
            }
            priceCurrency.setText(Services.get().getUserService().getSettings().getMyCurrency().toString());
        }
        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.REWARD_RECEIVERS)) {
            mRewardReceiversSpinner = findViewById(R.id.create_bounty_reward_amount_receivers_spinner);
            List<String> rewardReceivers = new ArrayList<>();
            // Entries are added in enum order, so a spinner position equals the receiver's
            // ordinal. The edit-mode selection and saveExtraData both rely on that.
            for (Bounty.Terms.RewardReceiver rewardReceiver : Bounty.Terms.RewardReceiver.values()) {
                rewardReceivers.add(getString(ViewUtils.getRewardReceiverRes(rewardReceiver)));
            }
            ViewUtils.setupSpinnerContent(mRewardReceiversSpinner, rewardReceivers, mIsInEditMode ? editBounty.getReceiver().ordinal() : null);
        }
        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.GOAL)) {
            mGoalEt = findViewById(R.id.create_bounty_goal_et);
            mMinGoalEt = findViewById(R.id.create_bounty_minimum_goal_et);
            Settings settings = Services.get().getUserService().getSettings();
            String currency = RewardType.getRewardName(this, RewardType.MONEY, settings.getMyCurrency());
            ((TextView)findViewById(R.id.create_bounty_goal_type_tv)).setText(currency);
            ((TextView)findViewById(R.id.create_bounty_minimum_goal_type)).setText(currency);
            // Uses the fundraising maximum from the settings, with the same fallbacks as the
            // reward amount.
            mGoalMaxAmount = getMoneyAmount(mGoalMaxAmount, settings, () -> settings.getMaxFundraisingAmount());
            // Both goal fields share one length limit, derived from mGoalMaxAmount.
            int goalMaxLength = RewardUtils.setupMoneyContentRestrictions(mGoalMaxAmount, DEFAULT_AMOUNT_MAX_LENGTH, true, R.string.lbl_goal, mGoalEt, mMinGoalEt);
            RewardUtils.toggleAmountFieldsContentRestrictionsState(true, goalMaxLength, mGoalEt, mMinGoalEt);

            mGoalEt.setHint(mType.amountHintResId);
            mMinGoalEt.setHint(mType.amountHintResId);
            mGoalEt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            mMinGoalEt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            if (mIsInEditMode) {
                RewardUtils.populateReward(mGoalEt, editBounty.getEffectiveFundingGoal());
                RewardUtils.populateReward(mMinGoalEt, editBounty.getEffectiveMinFundingGoal());
            }
        }
        hasRatingValueFeature = OpManager.isFeatureEnabled(mType, BountyUiFeature.RATING_VALUE);
        BountyUiFeature.RATING_VALUE.updateVisibility(this, mType, hasRatingValueFeature);
        if (hasRatingValueFeature) {
            mRateStarValueTv = findViewById(R.id.create_bounty_rating_star_value_tv);
            mRateStarPointTv = findViewById(R.id.create_bounty_rating_star_point_tv);
            // The default is 1 point per star. In edit mode the value comes from the bounty's
            // rating.
            int defaultStarPointsValue = DEFAULT_RATE_STAR_POINTS_VALUE;
            if (mIsInEditMode) {
                defaultStarPointsValue = PointsUtils.getEffectiveStarPointsValue(editBounty.getRating(), null);
            }
            mRateStarValueTv.setText(String.valueOf(defaultStarPointsValue));
            mRateStarPointTv.setText(CurrencyUtils.getPointsNoun(this, defaultStarPointsValue));

            View rateStarValueContainer = findViewById(R.id.create_bounty_rating_value_container);
            rateStarValueContainer.setOnClickListener(v -> {
                // The dialog starts from the value currently shown. Its callback writes the new
                // value back as text, and getStarPointsValue parses that text on save.
                SetRatingValueDialogFragment.newInstance(this, getStarPointsValue(), rating -> {
                    mRateStarValueTv.setText(String.valueOf(rating));
                    mRateStarPointTv.setText(CurrencyUtils.getPointsNoun(this, rating));
                }).show();
            });
        }

        if (mType.bountyType.isSurveyType()) {
            // The handler is created for every survey type even when CHOICES is off, because a
            // SCORE post still builds its survey from it in saveExtraData.
            mChoicesHandler = new ChoicesHandler(findViewById(R.id.create_bounty_choices_container), mType.bountyType);
            final Survey survey = mIsInEditMode ? editBounty.getAsSurvey() : null;
            if (survey != null) {
                // When editing a survey, the question text replaces the description field.
                mBountyDescription.setText(survey.getQuestion());
            }

            if (OpManager.isFeatureEnabled(mType, BountyUiFeature.CHOICES)) {
                mChoicesHandler.setup(survey);
                TextView addChoiceTxt = findViewById(R.id.create_bounty_add_survey_choice);
                // The add-button label depends on the type: checklist items, multiple-choice
                // options, funding pledges, or generic choices.
                addChoiceTxt.setText(mType == BountyUiType.CHECKLIST
                        ? R.string.lbl_add_item
                        : mType == BountyUiType.MCQ
                            ? R.string.lbl_add_option
                            : mType == BountyUiType.FUNDING
                                ? R.string.lbl_add_pledge
                                : R.string.lbl_add_choice);
                addChoiceTxt.setOnClickListener(v -> mChoicesHandler.addNewOption());
            }
        }
        if (BountyUiFeature.DISTRIBUTION_AREA.appliesTo(mType)) {
            mBountyTargetArea = findViewById(R.id.create_bounty_distribution_target_area);
            mBountyExcludeArea = findViewById(R.id.create_bounty_distribution_exclude_area);

            // One region-only autocomplete adapter is shared by the target and exclude fields.
            final PlaceAutocompleteAdapter autocompleteAdapter = createRegionAutocompleteAdapter();
            mBountyTargetArea.setAdapter(autocompleteAdapter);
            mBountyExcludeArea.setAdapter(autocompleteAdapter);

            mBountyExcludeArea.setOnEditorActionListener((v, actionId, event) -> {
                // Pressing Done in the exclude field saves the post directly.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    this.handleSaveBounty();
                    return true;
                }
                return false;
            });

            // These fields are filled from originalBounty rather than editBounty. Each gets the
            // region of its own kind: include for target, exclude for the other.
            if (mIsInEditMode && originalBounty.getDistribution() != null) {
                mBountyTargetArea.setText(originalBounty.getDistribution().getRegion(false));
                mBountyExcludeArea.setText(originalBounty.getDistribution().getRegion(true));
            }
        }
    }

    @Override
    public void onGenericItemSelected(@Nullable Object item) {
        Timber.i("onGenericItemSelected %s", item);
        if (item instanceof EdgeApiData.ListBadgesResult.BadgeRow) {
            Badges.Badge badge = ((EdgeApiData.ListBadgesResult.BadgeRow) item).getBadge();
            if (badge == null) {
                // A badge row without a badge keeps the previous mBadge and only puts the spinner
                // back in line with mCurrentRewardType.
                mRewardSpinner.setSelection(mRewardTypes.indexOf(mCurrentRewardType));
                return;
            }
            mBadge = badge;
            // A badge and a promotion exclude each other, so picking one clears the other before
            // the label is refreshed.
            mPromotion = null;
            refreshAmountField(mBadge.getInfo());
        } else if (item instanceof Promotion) {
            mPromotion = (Promotion) item;
            mBadge = null;
            refreshAmountField(mPromotion);
        } else if (item instanceof User){
            User user = (User) item;
            mOnBehalfOfEt.setTag(user);
            mOnBehalfOfEt.setText(user.getName());
            mOnBehalfOfEt.setTextColor(ContextCompat.getColor(this, R.color.color_black));
        } else if (item instanceof List<?>) {
            onAttachmentsListUpdated(item);
        } else if (item != null) {
            Salute.warn(this, "Unknown item: " + item, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void saveExtraData(Bounty bounty) {
        // Star points are always written, falling back to 1 when the rating feature is off.
        PointsUtils.setStarPointsValue(bounty, getStarPointsValue());

        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.REWARD)) {
            // The reward is built from the current type, the trimmed amount text, and whichever
            // badge or promotion is selected.
            bounty.setReward(RewardUtils.getReward(mCurrentRewardType, StringUtils.trimToNull(mBountyAmount.getText().toString()), mBadge, mPromotion));
        }
        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.PRICE)) {
            Currency currency = Services.get().getUserService().getSettings().getMyCurrency();
            // The price goes into the reward set just above when there is one, so it replaces any
            // money part that step wrote.
            Reward reward = bounty.getReward();
            if (reward == null) {
                reward = new Reward();
            }
            try {
                reward.setMoney(new Money(RewardUtils.parseMoneyAmount(mPriceET, null, false, currency, getString(R.string.bounty_price_invalid), getString(R.string.bounty_price_invalid), false), currency));
            } catch (Exception e) {
                reward.setMoney(null);
            }
            bounty.setReward(reward);
        }
        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.REWARD_RECEIVERS)) {
            if (bounty.getTerms() == null) {
                bounty.setTerms(new Bounty.Terms());
            }
            // Maps the spinner position back to the enum through the ordinal order used when the
            // spinner was filled.
            bounty.getTerms().setReceiver(Bounty.Terms.RewardReceiver.values()[mRewardReceiversSpinner.getSelectedItemPosition()].toString());
        }
        if (hasScheduleFor) {
            bounty.setPostAt(mScheduleForEt.getTag() == null ? null : (Long) mScheduleForEt.getTag());
        }
        if (hasOnBehalfOf) {
            bounty.setOnBehalfOf(mOnBehalfOfEt.getTag() == null ? null : (User) mOnBehalfOfEt.getTag());
        }
        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.AUTO_CANCEL)) {
            if (bounty.getTerms() == null) {
                bounty.setTerms(new Bounty.Terms());
            }
            bounty.getTerms().setAutoClose(mAutoCloseSwitch.isChecked());
        }
        // Skipped while showInLists is null or empty, so the list definition is left as it is for
        // sub-bounties and hidden sections.
        if (showInLists != null && showInLists.size() > 0) {
            Lists.ListDef listDef = null;
            // With a single list, that list is used no matter what the tag holds. Otherwise the
            // tag index is bounds-checked, and an out-of-range index stores a null list.
            if (showInLists.size() == 1) {
                listDef = showInLists.get(0);
            } else {
                int idx = (mShowInEt.getTag() instanceof Integer) ? (int) mShowInEt.getTag() : 0;
                if (idx >= 0 && idx < showInLists.size()) {
                    listDef = showInLists.get(idx);
                }
            }
            bounty.setListDef(listDef);
        }
        if (hasExpiryFeature) {
            // A disabled expiry stores null, and an enabled one stores the absolute timestamp from
            // the date view's tag.
            bounty.setExpiresAt(isExpiryEnabled ? getExpiryDate() : null);
        }

        // One Distribution collects include groups, exclude groups and geographic areas. It is
        // stored only if something was added.
        Bounty.Distribution distribution = new Bounty.Distribution();

        Bounty.AddressedTo addressedTo = null;
        if (hasDistTargetGroup) {
            List<Bounty.Distribution.Area> selectionList = getAreasByText(StringUtils.trimToNull(mInfoTargetGroup.getText().toString()));
            for (Bounty.Distribution.Area area : selectionList) {
                distribution.add(area, false);
            }
            // The addressed-to summary is built from the include areas only. Exclude groups are
            // added after it.
            if (!distribution.isIncludesEmpty()) {
                addressedTo = new Bounty.AddressedTo();
                List<String> distributionAreas = new ArrayList<>();
                for (Bounty.Distribution.Areas areas : distribution.getAreasList()) {
                    for (Bounty.Distribution.Area area : areas.select(false)) {
                        String text;
                        switch (area.getTypeAsEnum()) {
                            case SSO_MANAGER: text = getString(R.string.bounty_to_group_of, area.getText()); break;
                            case SURVEY_CHOICE:
                                // The code is split at its first slash into two parts. For
                                // example, "a/b/c" gives "a" and "b/c", which fill the survey
                                // message.
                                String[] codePieces = area.getCode().split("/", 2);
                                text = getString(R.string.bounty_to_survey, codePieces[0], codePieces[1]);
                                break;
                            default: text = area.getText();
                        }
                        distributionAreas.add(text);
                    }
                }
                // The labels are joined with "; ", so two areas A and B read "A; B".
                addressedTo.setText(TextUtils.join("; ", distributionAreas));
            }
        }
        // Called even when addressedTo is null, which clears any earlier recipient text on the
        // bounty.
        bounty.setTo(addressedTo);
        if (hasDistExcludeGroup) {
            List<Bounty.Distribution.Area> selectionList = getAreasByText(StringUtils.trimToNull(mInfoExcludeGroup.getText().toString()));
            for (Bounty.Distribution.Area area : selectionList) {
                distribution.add(area, true);
            }
        }
        // Typed geographic regions become GEO include or exclude areas, and blank fields are
        // skipped.
        if (BountyUiFeature.DISTRIBUTION_AREA.appliesTo(mType)) {
            // save distribution target area
            String texTargetSelectedArea = StringUtils.trimToNull(mBountyTargetArea.getText().toString());
            String texExcludeSelectedArea = StringUtils.trimToNull(mBountyExcludeArea.getText().toString());
            if (!TextUtils.isEmpty(texTargetSelectedArea)) {
                distribution.add(Bounty.Distribution.AreaType.GEO.include(texTargetSelectedArea, null));
            }
            if (!TextUtils.isEmpty(texExcludeSelectedArea)) {
                distribution.add(Bounty.Distribution.AreaType.GEO.exclude(texExcludeSelectedArea, null));
            }
        }
        bounty.setDistribution(distribution.isEmpty() ? null : distribution);

        // The survey payload is built for CHOICES types and for SCORE, and it replaces the bounty
        // description as its string form. Any type not in the switch leaves the survey type unset.
        if (mChoicesHandler != null && (OpManager.isFeatureEnabled(mType, BountyUiFeature.CHOICES) || mType == BountyUiType.SCORE)) {
            Survey survey = new Survey();
            switch (mType) {
                case SCORE: survey.setType(Survey.SurveyType.SCORE.getName()); break;
                case CHECKLIST: survey.setType(Survey.SurveyType.CHECKLIST.getName()); break;
                case MCQ: survey.setType(Survey.SurveyType.MCQ.getName()); break;
                case FUNDING: survey.setType(Survey.SurveyType.FUNDING.getName()); break;
            }

            survey.setQuestion(mBountyDescription.getText().toString());
            // Options are priced in money unless the REWARD feature lets the user pick another
            // reward type.
            RewardType type = RewardType.MONEY;
            if (OpManager.isFeatureEnabled(mType, BountyUiFeature.REWARD)) {
                type = mCurrentRewardType;
            }
            if (OpManager.isFeatureEnabled(mType, BountyUiFeature.GOAL)) {
                if (bounty.getTerms() == null) {
                    bounty.setTerms(new Bounty.Terms());
                }
                // The goal and minimum are built straight from the raw field text.
                bounty.getTerms().setGoalReward(RewardUtils.getReward(RewardType.MONEY, mGoalEt.getText().toString(), null, null));
                bounty.getTerms().setMinReward(RewardUtils.getReward(RewardType.MONEY, mMinGoalEt.getText().toString(), null, null));
            }
            mChoicesHandler.populateSurveyOptions(survey, type);
            bounty.setDescription(new Bounty.Description(survey.toString()));
        }
        if (OpManager.isFeatureEnabled(mType, BountyUiFeature.TARGET_URL)) {
            bounty.setTargetUrl(mTargetUrlEt.getText().toString());
        }
    }

    /**
     * Suggests regions only. enableAutoManage ties the Places client's connection to this
     * activity's lifecycle, and the null listener passes no handler for connection failures.
     */
    private PlaceAutocompleteAdapter createRegionAutocompleteAdapter() {
        AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_REGIONS)
                .build();

        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, null)
                .addApi(Places.GEO_DATA_API)
                .build();

        return new PlaceAutocompleteAdapter(this, googleApiClient, null, autocompleteFilter);
    }

    @NonNull
    private List<Bounty.Distribution.Area> getAreasByText(String text) {
        text = StringUtils.trimToNull(text);
        if (TextUtils.isEmpty(text)) {
            return Collections.emptyList();
        }

        if (text.startsWith(ViewUtils.MagicChars.BOUNTY.getChr())) {
            Bounty.Distribution.Area aText = new Bounty.Distribution.Area();
            aText.setType(Bounty.Distribution.AreaType.SURVEY_CHOICE.toString());
            aText.setCode(text);
            aText.setText(text);
            return Collections.singletonList(aText);
        }
        return BountyUtils.filterSelectedDistributionAreas(mDistributionTargets, text, "; ");
    }

    /**
     * Runs the consumer at once with the cached list, or after a fetch, in which case the list may
     * be null when the reply has no data.
     */
    private void getDistributionAreas(BaseService.Consumer<List<Bounty.Distribution.Area>> consumer) {
        if (mDistributionTargets != null) {
            consumer.accept(mDistributionTargets);
        } else {
            refreshDistributionTargets(consumer);
        }
    }
    
    /**
     * Default length limit for amount fields when there is no money limit, and for non-money
     * reward types.
     */
    private static final int DEFAULT_AMOUNT_MAX_LENGTH = 7;

    private static final int DEFAULT_RATE_STAR_POINTS_VALUE = 1;

    /**
     * Set in onCreate from the money maximum, and reapplied each time the user switches back to
     * money.
     */
    private int mAmountMaxLength;
    private TextView mRateStarValueTv;
    private TextView mRateStarPointTv;

    private RewardType mCurrentRewardType = RewardType.MONEY;
    private TextView mRewardFieldTv;
    private List<RewardType> mRewardTypes;
    private Spinner mRewardSpinner;
    /**
     * Starts at 0 so getMoneyAmount falls through to the settings or remote config.
     */
    private int mMoneyMaxAmount;

    private Badges.Badge mBadge;
    private EdgeApiData.ListBadgesResult mListBadgesResult;
    private EdgeApiData.ListPromotionsResult mListPromotionsResult;
    private Promotion mPromotion;
    /**
     * Cache of distribution targets, replaced on each fetch. It stays null when a fetch returns no
     * data, so the next lookup fetches again.
     */
    private List<Bounty.Distribution.Area> mDistributionTargets;

    /**
     * Chooses a positive current value first, then a positive value from the settings getter, then
     * the remote-config maximum for the user's currency. For example, current 0 and a null setting
     * both fall through to remote config.
     */
    private int getMoneyAmount(int current, Settings settings, Producer<Integer> getter) {
        if (current > 0) {
            return current;
        }
        Integer fromSetting = getter.get();
        if (fromSetting != null && fromSetting > 0) {
            return fromSetting;
        }
        return Services.get().getRemoteConfig().getMaxAmount(settings.getMyCurrency());
    }

    /**
     * Reads the points back from the displayed text. It returns 1 when the feature is off or the
     * text is not an integer.
     */
    private int getStarPointsValue() {
        if (!hasRatingValueFeature) {
            return DEFAULT_RATE_STAR_POINTS_VALUE;
        }
        try {
            return Integer.parseInt(mRateStarValueTv.getText().toString());
        } catch (NumberFormatException e) {
            return DEFAULT_RATE_STAR_POINTS_VALUE;
        }
    }

    /**
     * A badge info or a promotion hides the typed amount and shows its label or description. Any
     * other value, including null, shows the amount field again and hides the label.
     */
    private void refreshAmountField(@Nullable Object rewardType) {
        if (rewardType instanceof Badges.BadgeInfo) {
            // The amount field is hidden before the null check, so it is hidden even when the
            // label view was never found.
            mBountyAmount.setVisibility(View.GONE);
            if (mRewardFieldTv == null) {
                return;
            }
            mRewardFieldTv.setVisibility(View.VISIBLE);
            mRewardFieldTv.setText(((Badges.BadgeInfo) rewardType).getLabel());
        } else if (rewardType instanceof Promotion) {
            mBountyAmount.setVisibility(View.GONE);
            if (mRewardFieldTv == null) {
                return;
            }
            mRewardFieldTv.setVisibility(View.VISIBLE);
            mRewardFieldTv.setText(((Promotion) rewardType).getDescription());
        } else {
            mBountyAmount.setVisibility(View.VISIBLE);
            if (mRewardFieldTv != null) {
                mRewardFieldTv.setVisibility(View.GONE);
            }
        }
    }

    private void refreshDistributionTargets(@Nullable BaseService.Consumer<List<Bounty.Distribution.Area>> consumer) {
        Services.get().getBountyService().listDistributionTargets(null, null, result -> {
            // Each call replaces the cache, and a reply without data leaves it null.
            mDistributionTargets = result.hasData() ? ((DistributionTargetsResult) result.getData()).getList() : null;
            if (consumer != null) {
                consumer.accept(mDistributionTargets);
            }
        });
    }

    /**
     * Applies the spinner choice. Unknown types fall through to MONEY. Money takes decimals,
     * points take whole numbers, and a voucher hides the field but keeps its space.
     */
    private void refreshRewardSelection(RewardType rewardType) {
        switch (rewardType) {
            default:
            case MONEY:
                mBountyAmount.setHint(mType.amountHintResId);
                mBountyAmount.setVisibility(View.VISIBLE);
                mBountyAmount.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                refreshAmountField(null);
                break;
            case POINTS:
                mBountyAmount.setHint(mType.pointsHintResId);
                mBountyAmount.setVisibility(View.VISIBLE);
                mBountyAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
                refreshAmountField(null);
                break;
            case VOUCHER:
                refreshAmountField(null);
                mBountyAmount.setVisibility(View.INVISIBLE);
                break;
            case BADGE:
                // If the picker could not open, returning early keeps mCurrentRewardType
                // unchanged, and the helper has already put the spinner back on it.
                if (!onBadgeRewardSelected()) {
                    return;    // onBadgeRewardSelected failed
                }
                break;
            case PROMOTION:
                if (!onPromotionRewardSelected()) {
                    return;
                }
                break;
        }
        mCurrentRewardType = rewardType;
        boolean isMoney = (mCurrentRewardType == RewardType.MONEY);
        // Only money uses the computed money length limit. Every other type gets the default of 7.
        RewardUtils.toggleAmountFieldsContentRestrictionsState(isMoney, isMoney ? mAmountMaxLength : DEFAULT_AMOUNT_MAX_LENGTH, mBountyAmount);
    }

    /**
     * Shows the current badge label, then opens the picker and returns true. A null list (still
     * loading) or an empty one gives a toast, puts the spinner back on mCurrentRewardType, and
     * returns false. The chosen badge arrives later through onGenericItemSelected.
     */
    private boolean onBadgeRewardSelected() {
        refreshAmountField(mBadge == null ? null : mBadge.getInfo());

        if (mListBadgesResult == null || mListBadgesResult.getList() == null || mListBadgesResult.getList().isEmpty()) {
            Salute.info(this, (mListBadgesResult == null) ? R.string.general_progress : R.string.no_badge_available, Toast.LENGTH_SHORT).show();
            mRewardSpinner.setSelection(mRewardTypes.indexOf(mCurrentRewardType));
            return false;
        }
        Timber.i("onBadgeRewardSelected %s", mListBadgesResult);
        PickBadgeDialogFragment.newInstance(mListBadgesResult).show(getSupportFragmentManager(), PickBadgeDialogFragment.class.getSimpleName());
        return true;
    }

    /**
     * Works like the badge handler, but for promotions and with its own "none available" message.
     */
    private boolean onPromotionRewardSelected() {
        refreshAmountField(mPromotion);

        if (mListPromotionsResult == null || mListPromotionsResult.getList() == null || mListPromotionsResult.getList().isEmpty()) {
            Salute.info(this, (mListPromotionsResult == null) ? R.string.general_progress : R.string.no_promotion_available, Toast.LENGTH_SHORT).show();
            mRewardSpinner.setSelection(mRewardTypes.indexOf(mCurrentRewardType));
            return false;
        }
        Timber.i("onPromotionRewardSelected %s", mListPromotionsResult);
        PickPromotionDialogFragment.newInstance(mListPromotionsResult).show(getSupportFragmentManager(), PickPromotionDialogFragment.class.getSimpleName());
        return true;
    }

    /**
     * When the creation context fixes a target group, only a toast names that group and no picker
     * opens. Otherwise the picker starts from the field's text and writes the selection back
     * joined with "; ", the same separator getAreasByText splits on.
     */
    private void showDistributionSelector(final EditText ref) {
        if (mBountyCreationContext != null && mBountyCreationContext.getTargetGroup() != null) {
            Salute.info(this, getString(R.string.msg_post_will_be_sent_to_frm, mBountyCreationContext.getTargetGroup().getName()), Toast.LENGTH_SHORT).show();
        } else {
            getDistributionAreas(distributionTargets -> {
                if (distributionTargets == null || distributionTargets.isEmpty()) {
                    showMessage(getString(R.string.msg_no_distribution_areas, MemberUtils.getTeamCompanyName(this)));
                } else {
                    DistributionsListSelector.show(this, distributionTargets, ref.getText().toString(), selection ->
                            ref.setText(TextUtils.join("; ", BountyUtils.distributionAreasToTextList(selection))));
                }
            });
        }
    }

    /**
     * This is an absolute timestamp set in onCreate, one day or one week after the screen opened.
     */
    private long mDefaultExpiryDate;

    private TextView mAddExpiryTimeTv;
    private TextView mExpiryDateTv;
    private View mClearExpiry;
    private EditText mShowInEt;
    /**
     * Stays null unless DISPLAY_IN is enabled, and saveExtraData checks for that.
     */
    private List<Lists.ListDef> showInLists;
    /**
     * The moment the expiry text was last formatted. It is passed to the dialog so the lengths are
     * measured from that same instant.
     */
    private long mExpiryLengthReferenceTime;
    /**
     * Controls both whether the length dialog opens and whether saveExtraData stores a date.
     */
    private boolean isExpiryEnabled;
    private boolean hasExpiryFeature;
    private boolean hasDistTargetGroup;

    /**
     * Reads the absolute timestamp from the tag. A null or non-Long tag makes the cast throw, and
     * the default date is returned instead.
     */
    private long getExpiryDate() {
        try {
            return (long) mExpiryDateTv.getTag();
        } catch (Exception ignored) {
            return mDefaultExpiryDate;
        }
    }

    /**
     * Resets the reference time to now, shows the time left until the given date, and keeps the
     * absolute date in the tag for getExpiryDate.
     */
    private void updateExpiryDate(long expiryDate) {
        mExpiryLengthReferenceTime = System.currentTimeMillis();
        mExpiryDateTv.setText(DateUtil.getDaysHrsMinTimeUntilFormat(this, mExpiryLengthReferenceTime, expiryDate));
        mExpiryDateTv.setTag(expiryDate);
    }

    /**
     * Disabled expiry shows the add button and hides the date and clear views.
     */
    private void updateExpiryState(boolean disabled) {
        // Also sets the enabled flag that the date click handler and saveExtraData read.
        isExpiryEnabled = !disabled;
        mAddExpiryTimeTv.setVisibility(disabled ? View.VISIBLE : View.GONE);
        mExpiryDateTv.setVisibility(disabled ? View.GONE : View.VISIBLE);
        mClearExpiry.setVisibility(disabled ? View.GONE : View.VISIBLE);
    }

    private boolean hasScheduleFor;
    private boolean hasOnBehalfOf;

    private EditText mScheduleForEt;
    private View mClearScheduleFor;
    private EditText mOnBehalfOfEt;
    private EditText mMinGoalEt;
    private EditText mGoalEt;
    /**
     * Maximum goal amount, filled by getMoneyAmount. It also caps choice validation, and stays 0
     * when the goal section is off.
     */
    private int mGoalMaxAmount;
    private EditText mPriceET;
    private EditText mTargetUrlEt;
    private EditText mInfoTargetGroup;
    /**
     * Looked up only when AUTO_CANCEL is enabled, and read under the same flag in saveExtraData.
     */
    private SwitchWDrawableView mAutoCloseSwitch;
    private boolean hasRatingValueFeature;
    private Spinner mRewardReceiversSpinner;
    /**
     * These two geographic fields exist only when DISTRIBUTION_AREA applies, and saveExtraData
     * reads them under the same check.
     */
    private AutoCompleteTextView mBountyTargetArea;
    private AutoCompleteTextView mBountyExcludeArea;
}
