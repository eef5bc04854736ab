/*
 * Shows one post as a list row: the author, a type-and-state line, the title, the description and
 * a set of action controls. The constructor inflates the row and looks up its views once. Each
 * bind call fills them from a post and rebuilds the controls. getActions picks those controls from
 * who owns the post, its state and its type, and that order becomes the order of the buttons map.
 * Every control is given the shared listener and this holder, so its clicks reach
 * OnBountyActionListener with the row.
 */
package co.fenlafen.android.bounty;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import co.fenlafen.android.R;
import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.User;
import co.fenlafen.android.service.Services;
import co.fenlafen.android.service.UserService;
import co.fenlafen.android.ui.AuthorPref;
import co.fenlafen.android.ui.ResCache;
import co.fenlafen.android.util.ViewUtils;

import static co.fenlafen.android.bounty.BountyAction.*;

/** A row of the posts list: the post's author, text and its action buttons. */
public class BountyHolder extends RecyclerView.ViewHolder {
    /** The author row; replies to the author anchor on it */
    public final View header;
    private final TextView authorV, kindV, titleV, textV;
    private final ViewGroup buttonsV, iconsV;
    private final ResCache res;
    private final OnBountyActionListener listener;
    private final AuthorPref authorPref;
    /** The controls shown, in order */
    final Map<BountyAction, BountyActionButton> buttons = new LinkedHashMap<>();

    public BountyHolder(ViewGroup parent, ResCache res, OnBountyActionListener listener, AuthorPref authorPref) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params are built for it.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.bounty_row, parent, false));
        this.res = res;
        this.listener = listener;
        this.authorPref = authorPref;
        header = itemView.findViewById(R.id.bounty_header);
        authorV = itemView.findViewById(R.id.bounty_author);
        kindV = itemView.findViewById(R.id.bounty_kind);
        titleV = itemView.findViewById(R.id.bounty_title);
        textV = itemView.findViewById(R.id.bounty_text);
        buttonsV = itemView.findViewById(R.id.bounty_buttons);
        iconsV = itemView.findViewById(R.id.bounty_icons);
    }

    /**
     * A recycled holder is bound again for another post, so every view and the buttons map are
     * overwritten here rather than added to.
     */
    public void bind(Bounty bounty) {
        Context context = itemView.getContext();
        User author = ViewUtils.getDisplayAuthor(bounty, authorPref);
        Bounty.BountyState state = bounty.getStateAsEnum();
        authorV.setText(author == null ? null : author.toString());
        // For example "job · active": the type's name from the string array followed by the
        // lowercased state, with nothing appended when the state is null.
        kindV.setText(BountyStrings.getBountyTypeAsText(context, bounty.getTypeAsEnum())
                + (state == null ? "" : " · " + state.name().toLowerCase()));
        titleV.setText(bounty.getTitle());
        textV.setText(bounty.getDescription() == null ? null : bounty.getDescription().getText());

        // Emptying both groups and the map first keeps a recycled row from keeping the previous
        // post's controls.
        buttonsV.removeAllViews();
        iconsV.removeAllViews();
        buttons.clear();
        BountyUserState userState = BountyUserState.of(bounty);
        for (BountyAction action : getActions(bounty)) {
            // TEXT-style actions go into the icons group and every other style into the buttons
            // group.
            ViewGroup parent = action.getActionStyle() == BountyActionButton.ActionStyle.TEXT ? iconsV : buttonsV;
            // Keyed by action, so each action has one control; the map's order follows getActions.
            buttons.put(action, new BountyActionButton(parent, action, bounty, userState, res, listener, this, authorPref, true));
        }
    }

    /**
     * On my post the owner actions BountyService allows in its state; on someone else's post the
     * reactions, with INTERESTED/ONIT/MESSAGE/CHAT where its type and state call for them.
     */
    static List<BountyAction> getActions(Bounty bounty) {
        UserService users = Services.get().getUserService();
        // A null state is treated as NONE, since switching on a null enum throws.
        Bounty.BountyState state = bounty.getStateAsEnum() == null ? Bounty.BountyState.NONE : bounty.getStateAsEnum();
        List<BountyAction> actions = new ArrayList<>();
        // My own or outbound posts get owner actions only and return before any reactions are
        // added.
        if (bounty.isOutbound() || users.isMe(bounty.getCreator())) {
            switch (state) {
                case DRAFT:
                case RETRACTED:
                    // postAt is compared with the current epoch milliseconds: a time still ahead
                    // gives SCHEDULE, EDIT, DELETE, while a null or past time gives PUBLISH, EDIT,
                    // DELETE.
                    boolean later = bounty.getPostAt() != null && bounty.getPostAt() > System.currentTimeMillis();
                    Collections.addAll(actions, later ? SCHEDULE : PUBLISH, EDIT, DELETE);
                    break;
                case REJECTED:
                    Collections.addAll(actions, EDIT, DELETE);
                    break;
                case ACTIVE:
                    Collections.addAll(actions, PAUSE, CLOSE, EDIT);
                    // An active post not yet posted gets one more control, POST_REBOUNTY for a
                    // rebounty and POST otherwise.
                    if (!bounty.isPosted()) actions.add(bounty.isRebounty() ? POST_REBOUNTY : POST);
                    break;
                case PAUSED:
                    Collections.addAll(actions, RESUME, CLOSE, EDIT);
                    break;
                // PAY needs both a reward and at least one claim; without them a closed post shows
                // no owner actions.
                case CLOSED:
                    // paying clears the claims it paid
                    if (bounty.getReward() != null && bounty.getSnippets() != null
                            && bounty.getSnippets().getClaims() != null && !bounty.getSnippets().getClaims().isEmpty()) actions.add(PAY);
                    break;
                // Also reached for a null state, which shows only DELETE.
                case NONE:
                case ARCHIVED:
                    actions.add(DELETE);
                    break;
                default:
                    break;
            }
            return actions;
        }
        Bounty.BountyType type = bounty.getTypeAsEnum();
        // The post counts as having no work when it has none or its work status is NONE.
        boolean noWork = bounty.getWork() == null || bounty.getWork().getStatusAsEnum() == Bounty.Work.Status.NONE;
        if (type == Bounty.BountyType.TALENT_RECOMMENDATION && state == Bounty.BountyState.ACTIVE && noWork)
            Collections.addAll(actions, INTERESTED, NOT_INTERESTED);
        // True when the post's snippets hold a claim under my user id.
        boolean claimed = bounty.getSnippets() != null && bounty.getSnippets().getClaimIdByClaimantId(users.getMyUserIdOpt()) != null;
        if (type == Bounty.BountyType.BOUNTY && !claimed
                && (state == Bounty.BountyState.ACTIVE || state == Bounty.BountyState.PAUSED || state == Bounty.BountyState.CLOSED))
            actions.add(ONIT);
        if (type.getResponseType().isPerson()) actions.add(MESSAGE);
        // These reactions always come after the type-specific ones. For example, an unclaimed
        // active BOUNTY gives ONIT, then MESSAGE if its response type is a person, then LIKE
        // through REBOUNTY.
        Collections.addAll(actions, LIKE, COMMENT, BOOKMARK, RATE, RESPOND, SHARE, REBOUNTY);
        if (type == Bounty.BountyType.CLASSIFIED) actions.add(CHAT);
        return actions;
    }
}
