/*
 * Builds one action control for a bounty card and binds its look and click behaviour to a single
 * bounty action. The constructor inflates one of two layouts. TEXT style gets an icon-plus-label
 * row; the other styles get a single text button. It adds that view to the parent and then calls
 * setup. setup switches on the action to pick a label, text colour, background or icon tint, and a
 * listener that forwards to OnBountyActionListener. The small delegating methods send each call to
 * whichever views the style created. Values such as like, favourite, rating, rebounty and reply
 * state are read when setup runs, so a changed bounty needs setup to run again.
 */
package co.fenlafen.android.bounty;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import co.fenlafen.android.R;
import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.BountyResponse;
import co.fenlafen.android.model.PointCurrency;
import co.fenlafen.android.routing.BaseRoute;
import co.fenlafen.android.routing.ResponseRoute;
import co.fenlafen.android.service.Services;
import co.fenlafen.android.ui.AuthorPref;
import co.fenlafen.android.ui.ResCache;
import co.fenlafen.android.ui.Salute;
import co.fenlafen.android.util.ViewUtils;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.apache.commons.lang3.StringUtils;

/**
 * Which view fields are non-null depends on the action's style, and the style is fixed at
 * construction.
 */
public class BountyActionButton {
    /**
     * Icon view of the TEXT layout. It is null for the button styles, so setIcon and tint need a
     * TEXT-style action.
     */
    private final ImageView iconV;
    /**
     * Label of the TEXT layout. It is null for the button styles, and setIcon uses its context, so
     * that method also needs TEXT style.
     */
    private final TextView mainTv;
    /**
     * Root of the TEXT layout, which takes the clicks for that style. It is null otherwise.
     */
    private final View textsContainer;
    /**
     * Inflated button for the non-TEXT styles and null for TEXT. It is package-private, so other
     * classes in this package can reach it.
     */
    final TextView btn;
    @NonNull
    private final BountyAction action;
    /**
     * Holds the resolved colours used for text and tints.
     */
    private final ResCache res;
    /**
     * Resource icon loaded by the first setIcon(int) call and reused after that.
     */
    private Drawable regularDrawable;
    /**
     * Single Iconics drawable. It is created once and only its glyph is swapped on later calls.
     */
    private IconicsDrawable iconicsDrawable;

    /**
     * The inflated view is not attached during inflation (attachToRoot is false), so it is added
     * to parent explicitly before setup styles it. Every final view field is assigned in both
     * branches, with null where the style has no such view. The listener, holder, author
     * preference and showLabel are not stored; they only pass through to setup and into its
     * listeners.
     */
    BountyActionButton(ViewGroup parent,
                       BountyAction action,
                       Bounty bounty,
                       BountyUserState bountyUserState,
                       ResCache res,
                       @NonNull OnBountyActionListener clickListener,
                       BountyHolder holder,
                       AuthorPref authorPref,
                       boolean showLabel) {
        this.action = action;
        this.res = res;


        // Inflating with the parent's context means the layouts resolve against the parent's
        // theme.
        Context context = parent.getContext();
        View root;
        // For TEXT style the whole row is the click target, so the root doubles as textsContainer.
        if (action.getActionStyle() == ActionStyle.TEXT) {
            btn = null;
            root = LayoutInflater.from(context).inflate(R.layout.action_button, parent, false);
            textsContainer = root;
            iconV = root.findViewById(R.id.action_btn_icn);
            mainTv = root.findViewById(R.id.action_btn_txt);
        } else {
            // The two button styles differ only in layout. Any non-TEXT value other than
            // BUTTON_TWO_LINES, including BUTTON, uses main_button.
            final int layoutId;
            if (action.getActionStyle() == ActionStyle.BUTTON_TWO_LINES) {
                layoutId = R.layout.main_button_two_lines;
            } else {
                layoutId = R.layout.main_button;
            }
            // Both button layouts must have a TextView as their root view, or this cast throws
            // ClassCastException.
            root = btn = (TextView) LayoutInflater.from(context).inflate(layoutId, parent, false);
            //disable all caps
            btn.setTransformationMethod(null);

            mainTv = null;
            textsContainer = null;
            iconV = null;
        }

        // The view is added before setup, so layout-parameter changes in setup apply to a view
        // already in its parent.
        parent.addView(root);
        setup(context, bounty, bountyUserState, clickListener,holder,authorPref,showLabel);
    }

    /**
     * Runs the listener that setup bound, on the style's clickable view, as if the user tapped it.
     */
    void performClick() {
        if (action.getActionStyle() == ActionStyle.TEXT) {
            textsContainer.performClick();
        } else {
            btn.performClick();
        }
    }

    /**
     * The drawable is loaded only on the first call. Later calls reuse it and ignore resId, so a
     * control keeps the first resource icon it was given.
     */
    public void setIcon(@DrawableRes int resId) {
        if (regularDrawable == null) {
            regularDrawable = ContextCompat.getDrawable(mainTv.getContext(), resId);
        }
        iconV.setImageDrawable(regularDrawable);
    }

    /**
     * The drawable is sized once from the action_buttons_icon_size dimension. Each call changes
     * only the glyph, so repeated calls keep one drawable at the same pixel size.
     */
    public void setIcon(GoogleMaterial.Icon material) {
        Context context = mainTv.getContext();
        if (iconicsDrawable == null) {
            iconicsDrawable = new IconicsDrawable(context).sizePx(context.getResources().getDimensionPixelSize(R.dimen.action_buttons_icon_size));
        }
        iconicsDrawable.icon(material);
        iconV.setImageDrawable(iconicsDrawable);
    }

    /**
     * Binds to the container for TEXT style and to the button otherwise. Passing null removes an
     * earlier listener, which the unavailable RATE case relies on.
     */
    void setOnClickListener(View.OnClickListener onClickListener) {
        if (action.getActionStyle() == ActionStyle.TEXT) {
            textsContainer.setOnClickListener(onClickListener);
        } else {
            btn.setOnClickListener(onClickListener);
        }
    }

    /**
     * Icon-only actions pass null here to leave the control without a label.
     */
    public void setText(String text) {
        if (action.getActionStyle() == ActionStyle.TEXT) {
            mainTv.setText(text);
        } else {
            btn.setText(text);
        }
    }

    /**
     * Only the label or the button text changes colour here. Icon colour goes through tint.
     */
    public void setTextColor(int color) {
        if (action.getActionStyle() == ActionStyle.TEXT) {
            mainTv.setTextColor(color);
        } else {
            btn.setTextColor(color);
        }
    }

    /**
     * Text actions call setText, setTextColor and btn.setBackgroundResource, which need a button
     * style because btn is null for TEXT. Icon actions call setIcon and tint, which need TEXT
     * style because iconV is null otherwise. Each listener captures the same bounty object. Some
     * listeners read it again when tapped, such as isResponseAllowed in RESPOND.
     */
    public void setup(Context context, @NonNull final Bounty bounty, @NonNull final BountyUserState bountyUserState, @NonNull final OnBountyActionListener clickListener,final BountyHolder holder,final AuthorPref pref,boolean showLabel) {
        // Each handled case assigns this variable, and it is bound once after the switch.
        View.OnClickListener listener = null;
        switch (this.action) {
            case INTERESTED:
                setText(context.getString(R.string.lbl_interested));
                btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_primary);
                setTextColor(res.mColorWhite);
                listener = v -> clickListener.onTalentInterested(bounty);
                break;
            case NOT_INTERESTED:
                setText(context.getString(R.string.lbl_not_interested));
                setTextColor(res.mEdgeGreenColor);
                btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_main);
                listener = v -> clickListener.onTalentNotInterested(bounty);
                break;
            case ONIT:
                setText(context.getString(R.string.lbl_onit));
                setTextColor(res.mEdgeGreenColor);
                btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_main);
                listener = v -> clickListener.onReserveBounty(bounty);
                break;
            case MESSAGE:
                setText(context.getString(R.string.profile_menu_message));
                // The white secondary style applies when the bounty is a talent recommendation, or
                // when the user state is anything but IN_ACTIVE. Only an IN_ACTIVE user on another
                // bounty type gets green text on the main background.
                if (bounty.getTypeAsEnum() == Bounty.BountyType.TALENT_RECOMMENDATION || bountyUserState != BountyUserState.IN_ACTIVE) {
                    setTextColor(res.mColorWhite);
                    btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_secondary);
                } else {
                    setTextColor(res.mEdgeGreenColor);
                    btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_main);
                }
                // holder.header is read when the control is tapped, not when setup runs, so holder
                // must be non-null at click time.
                listener = v -> clickListener.onReplyToUser(bounty, null, ViewUtils.getDisplayAuthor(bounty,pref), holder.header);
                break;
            case PAUSE:
                setText(context.getString(R.string.menu_bounty_pause));
                setTextColor(res.mColorWhite);
                btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_secondary);
                listener = v -> clickListener.onPauseBounty(bounty);
                break;
            case RESUME:
                setText(context.getString(R.string.menu_bounty_resume));
                setTextColor(res.mColorWhite);
                btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_primary);
                listener = v -> clickListener.onResumeBounty(bounty);
                break;
            case EDIT:
            case EDIT_BUNDLE:
                setText(context.getString(R.string.menu_bounty_edit));
                setTextColor(res.mColorWhite);
                btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_secondary);
                // EDIT and EDIT_BUNDLE look identical; only the callback is chosen by the action.
                listener = action == BountyAction.EDIT_BUNDLE ? v -> clickListener.onEditBundle(bounty) : v -> clickListener.onEditBounty(bounty);
                break;
            case REORDER:
                setText(context.getString(R.string.menu_bundle_reorder));
                setTextColor(res.mColorWhite);
                btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_primary);
                listener = v -> clickListener.onReorderPosts(bounty);
                break;
            case PUBLISH:
                setText(context.getString(R.string.menu_bounty_publish));
                setTextColor(res.mColorWhite);
                btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_primary);
                listener = v -> clickListener.onPublishBounty(bounty);
                break;
            case SCHEDULE:
                setText(context.getString(R.string.menu_bounty_schedule));
                setTextColor(res.mColorWhite);
                btn.setBackgroundResource(R.drawable.bg_btn_style_orange_rounded);
                // SCHEDULE calls the same callback as PUBLISH and differs only in label and orange
                // background.
                listener = v -> clickListener.onPublishBounty(bounty);
                break;
            case ADD_QUESTION:
                setText(context.getString(R.string.menu_add_question));
                setTextColor(res.mColorBlack);
                btn.setBackgroundResource(R.drawable.bg_grey_green_stroke_rect_rounded);
                listener = v -> clickListener.onAddQuestion(bounty);
                break;
            case ADD_SUCCESS_MESSAGE:
                setText(context.getString(R.string.menu_add_success_message));
                setTextColor(res.mColorBlack);
                btn.setBackgroundResource(R.drawable.bg_grey_green_stroke_rect_rounded);
                listener = v -> clickListener.onAddSuccessMessage(bounty);
                break;
            case GAIN_INSIGHTS:
                setText(context.getString(R.string.menu_bounty_gain_insights));
                setTextColor(res.mEdgeGreenColor);
                btn.setBackgroundResource(R.drawable.bg_white_green_stroke_rect_rounded);
                listener = v -> clickListener.onGainInsights(bounty);
                break;
            case CLOSE:
                setText(context.getString(R.string.menu_bounty_close));
                setTextColor(res.mEdgeGreenColor);
                btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_main);
                listener = v -> clickListener.onCloseBounty(bounty);
                break;
            case RECOMMEND:
                setIcon(GoogleMaterial.Icon.gmd_perm_identity);
                setText(null);
                tint(res.mEdgeGreenColor);
                listener = (View view) -> clickListener.onRecommendApplicantForBounty(bounty);
                break;
            case BOOKMARK:
                setIcon(GoogleMaterial.Icon.gmd_bookmark_border);
                setText(BountyUtils.getBookmarkActionText(context, bounty.getTypeAsEnum()));
                // Orange marks a bookmarked (favourite) bounty, and the accent colour marks one
                // that is not.
                tint(bounty.isFavorite() ? res.mColorEdgeOrange : res.mColorAccent);
                listener = (View view) -> clickListener.onBountyActionSelected(BountyAction.BOOKMARK, bounty,holder);
                break;
            case COMMENT:
                setIcon(R.drawable.ic_mode_comment_black);
                // The label is the comment count that BountyUtils formats from the bounty.
                setText(BountyUtils.getActionStatsCountAsString(BountyAction.COMMENT, bounty));
                tint(res.mEdgeGreenColor);
                listener = (View view) -> clickListener.onBountyActionSelected(BountyAction.COMMENT, bounty,holder);
                break;
            case LIKE:
                // Both the filled-heart glyph and the orange tint follow isLiked as it is at setup
                // time.
                setIcon(bounty.isLiked() ? GoogleMaterial.Icon.gmd_favorite : GoogleMaterial.Icon.gmd_favorite_border);
                setText(BountyUtils.getActionStatsCountAsString(BountyAction.LIKE, bounty));
                tint(bounty.isLiked() ? res.mColorEdgeOrange : res.mEdgeGreenColor);
                listener = (View view) -> clickListener.onBountyActionSelected(BountyAction.LIKE, bounty,holder);
                break;
            case RATE:
                setIcon(GoogleMaterial.Icon.gmd_star);
                setText(BountyUtils.getActionStatsCountAsString(BountyAction.RATE, bounty));
                // If rating is not available, the star is tinted dark grey and the listener is set
                // to null, which removes any handler bound earlier.
                if (BountyUtils.canShowAction(BountyAction.RATE, bounty)) {
                    // STAR, STAR2 and STAR3 count as already rated and tint orange. Any other
                    // value counts as not yet rated and tints green.
                    final PointCurrency myRating = Services.get().getUserService().getMyRating(bounty.getRating());
                    switch (myRating) {
                        case STAR:
                        case STAR2:
                        case STAR3:
                            tint(res.mColorEdgeOrange);
                            break;
                        default:
                            tint(res.mEdgeGreenColor);
                            break;
                    }
                    // myRating is captured from setup time. multiplier() supplies both the plural
                    // quantity and the number shown, so the count and the plural form always
                    // agree.
                    listener = (View view) -> {
                        switch (myRating) {
                            case STAR:
                            case STAR2:
                            case STAR3:
                                // already rated: only show how many stars were given
                                Salute.info(clickListener.getActivity(), context.getString(R.string.lbl_rated_this_frm, context.getResources().getQuantityString(R.plurals.lbl_stars_count, myRating.multiplier(), myRating.multiplier())), Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                // Not yet rated, so RATE goes to the shared action handler
                                // together with the holder.
                                clickListener.onBountyActionSelected(BountyAction.RATE, bounty, holder);
                                break;
                        }
                    };
                } else {
                    tint(res.mColorDarkGrey);
                    listener = null;
                }
                break;
            case ROLEPLAY:
                setText(null);
                // ROLEPLAY is icon-only, so its text is cleared before the video icon is set.
                setIcon(R.drawable.baseline_videocam_black_24);
                tint(res.mEdgeGreenColor);
                listener = (View view) -> clickListener.onStartRoleplay(bounty);
                break;
            case CHAT:
                // Orange marks a bounty with the CHAT interaction enabled. A click opens the same
                // reply flow as MESSAGE.
                final boolean chatIsEnabled = bounty.isInteraction(Bounty.Interaction.CHAT);
                setText(null);
                setIcon(GoogleMaterial.Icon.gmd_chat);
                tint(chatIsEnabled ? res.mColorEdgeOrange : res.mEdgeGreenColor);
                listener = (View view) -> clickListener.onReplyToUser(bounty, null, ViewUtils.getDisplayAuthor(bounty,pref), holder.header);
                break;
            case REPLY:
                // When showLabel is false, the text is set to an empty string and the button shows
                // no label.
                setText(showLabel? context.getString(R.string.menu_bounty_reply) : "");
                setTextColor(res.mColorWhite);
                btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_primary);
                listener = view -> {
                    // Bounty types whose response type is a person go to the recommend-applicant
                    // flow. All others go to the reply-to-rejection flow with the holder's header.
                    if (bounty.getTypeAsEnum().getResponseType().isPerson()) {
                        clickListener.onRecommendApplicantForBounty(bounty);
                    } else {
                        clickListener.onReplyToRejection(bounty,holder.header);
                    }
                };
                break;
            case RESPOND:
                // Worked example: a user with a response whose state is not NONE gets orange for
                // typeClr; a state of NONE gives green.
                final Bounty.BountyType type = bounty.getTypeAsEnum();
                BountyResponse response = bounty.getMyResponse(Services.get().getUserService().getMyUser());
                final BountyResponse.ResponseState replyState = BountyUtils.getMyResponseState(response);
                int typeClr = (replyState != BountyResponse.ResponseState.NONE) ? res.mColorEdgeOrange : res.mEdgeGreenColor;
                // For types that take responses as comments, the comment drawable is tinted
                // directly instead of through tint(), and the label is a response count.
                // ContextCompat.getDrawable is nullable, hence the check before tinting.
                if(type.getBehaviour().isResponseAsComments()){
                    final Drawable commentIcon = ContextCompat.getDrawable(context, R.drawable.ic_mode_comment_black);
                    if(commentIcon !=null){
                        DrawableCompat.setTint(commentIcon, typeClr);
                    }
                    iconV.setImageDrawable(commentIcon);
                    setText(BountyUtils.getActionStatsCountAsString(BountyAction.RESPOND,bounty));
                }else{
                    // Person response types get the person outline glyph. Other types get their
                    // own reply icon from BountyUtils.
                    setIcon(type.getResponseType().isPerson() ? GoogleMaterial.Icon.gmd_person_outline : BountyUtils.getReplyIcon(type));
                    // toRootLowerCase lower-cases with the root locale, so the label's casing does
                    // not change with the device locale. It returns null for a null label.
                    setText(StringUtils.toRootLowerCase(BountyUtils.getReplyLabel(context, bounty, replyState)));
                    ViewGroup.LayoutParams lp = mainTv.getLayoutParams();

                    // CLASSIFIED and JOB labels wrap their text and take the state colour. Other
                    // types get the fixed action_text_width width and keep the layout's text
                    // colour.
                    if (type == Bounty.BountyType.CLASSIFIED || type == Bounty.BountyType.JOB) {
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        mainTv.setTextColor(typeClr);
                    } else {
                        lp.width = context.getResources().getDimensionPixelSize(R.dimen.action_text_width);
                    }
                    // Setting the parameters back applies the width change to the view.
                    mainTv.setLayoutParams(lp);
                    tint(typeClr);
                }
                // replyState, response and type are read once, when setup runs, so a click acts
                // on the state at that time until setup is called again.
                listener = view -> {
                    // isResponseAllowed is read at tap time, unlike replyState. An allowed
                    // response is forwarded as REPLY, not RESPOND.
                    if (bounty.isResponseAllowed()) {
                        clickListener.onBountyActionSelected(BountyAction.REPLY, bounty,holder);
                    } else {
                        final Toast toast;
                        // Worked example: a JOB whose state is ACCEPTED shows congratulations, and
                        // a JOB in any other non-NONE state shows already applied. CLASSIFIED
                        // opens a screen instead of a toast, and other types show already replied.
                        // A NONE state on any type shows the warning that replying is not
                        // possible.
                        if (replyState != BountyResponse.ResponseState.NONE) {
                            final String message;
                            switch (type) {
                                case JOB:
                                    if(replyState == BountyResponse.ResponseState.ACCEPTED){
                                        message = context.getString(R.string.lbl_congratulations);
                                    }else{
                                        message = context.getString(R.string.lbl_you_already_applied_frm, BountyStrings.getBountyTypeAsText(context, type));
                                    }
                                    break;
                                case CLASSIFIED:
                                    // response is dereferenced here, so this branch relies on a
                                    // non-NONE reply state coming with a non-null response. It
                                    // opens the response details instead of showing a toast.
                                    BaseRoute route = new ResponseRoute(context, bounty.getId(), bounty.isOutbound(), response.getId(), (response.getStateAsEnum() == BountyResponse.ResponseState.RETRACTED), ResponseRoute.Part.DETAILS);
                                    // The response screen opens at its DETAILS part, with a flag
                                    // telling it whether the response is RETRACTED.
                                    route.startActivity();
                                    // Returning here skips toast.show(), since no toast is built
                                    // on this path.
                                    return;
                                default:
                                    message = context.getString(R.string.lbl_you_already_replied_frm, BountyStrings.getBountyTypeAsText(context, type));
                            }
                            toast = Salute.info(context, message, Toast.LENGTH_LONG);
                        } else {
                            // The warning uses the bounty type's display text in its message.
                            toast = Salute.warn(context, context.getString(R.string.lbl_you_cannot_reply_frm, BountyStrings.getBountyTypeAsText(context, type)), Toast.LENGTH_LONG);
                        }
                        toast.show();
                    }
                };
                break;
            case DELETE:
                setText(context.getString(R.string.delete));
                setTextColor(res.mEdgeGreenColor);
                btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_main);
                listener = v -> clickListener.onDeleteBounty(bounty);
                break;
            case PAY:
                setText(context.getString(R.string.bounty_notification_pay));
                setTextColor(res.mColorWhite);
                btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_primary);
                listener = v -> clickListener.onPayBounty(bounty);
                break;
            case POST:
            case POST_REBOUNTY:
                // POST and POST_REBOUNTY differ only in label, and both call onPostBounty.
                setText(context.getString(action == BountyAction.POST ? R.string.option_post_to_edge : R.string.option_rebounty));
                setTextColor(res.mColorWhite);
                btn.setBackgroundResource(R.drawable.bg_btn_bounty_action_primary);
                listener = v -> clickListener.onPostBounty(bounty);
                break;
            case SHARE:
                setIcon(GoogleMaterial.Icon.gmd_share);
                setText(null);
                // Orange marks a bounty that is already posted.
                tint(bounty.isPosted() ? res.mColorEdgeOrange : res.mEdgeGreenColor);
                listener = v -> clickListener.onShareBounty(bounty);
                break;
            case REBOUNTY:
                // This value is captured once. A rebounty made after setup is not seen by the
                // listener until setup runs again.
                final boolean isReBountiedByMe = bounty.isRebountiedByMe();
                setIcon(GoogleMaterial.Icon.gmd_autorenew);
                setText(null);
                tint(isReBountiedByMe ? res.mColorEdgeOrange : res.mEdgeGreenColor);
                listener = v -> {
                    if (isReBountiedByMe) {
                        // Already rebountied, so the user sees a message through the activity
                        // instead of a second rebounty.
                        clickListener.getActivity().showMessage(context.getString(R.string.lbl_you_already_rebountied_frm, BountyStrings.getBountyTypeAsText(context, bounty.getTypeAsEnum())));
                    } else {
                        clickListener.onRebountyBounty(bounty);
                    }
                };
                break;
            case SEND_RESUME:
                // SEND_RESUME is icon-only, with an upload glyph and the green tint.
                setIcon(GoogleMaterial.Icon.gmd_file_upload);
                setText(null);
                tint(res.mEdgeGreenColor);
                listener = v -> clickListener.onSendResume(bounty);
                break;
            default:
                // Returning here skips setOnClickListener, so any listener bound earlier stays in
                // place.
                return;
        }
        // Binds to the style's clickable view. A null listener removes the previous one.
        setOnClickListener(listener);
    }

    /**
     * The tint list is set on the ImageView itself, so it recolours whatever drawable is shown,
     * whether a resource icon or an Iconics glyph.
     */
    public void tint(@ColorInt int color) {
        ImageViewCompat.setImageTintList(iconV, ColorStateList.valueOf(color));
    }

    /**
     * SOURCE retention means this annotation is used only as a holder for int constants, which
     * getActionStyle values are compared against with ==.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ActionStyle {
        int BUTTON = 0;
        int TEXT = 1;
        int BUTTON_TWO_LINES = 2;
    }

}
