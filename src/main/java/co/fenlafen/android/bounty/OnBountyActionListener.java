package co.fenlafen.android.bounty;

import android.view.View;

import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.Comment;
import co.fenlafen.android.model.User;
import co.fenlafen.android.ui.BaseActivity;

/** Receives the clicks of a post's action buttons. */
public interface OnBountyActionListener {
    void onTalentInterested(Bounty bounty);

    void onTalentNotInterested(Bounty bounty);

    void onReserveBounty(Bounty bounty);

    /** Reply to the user, about the comment when one is given; anchor is the row's header */
    void onReplyToUser(Bounty bounty, Comment comment, User user, View anchor);

    void onPauseBounty(Bounty bounty);

    void onResumeBounty(Bounty bounty);

    void onEditBundle(Bounty bounty);

    void onEditBounty(Bounty bounty);

    void onReorderPosts(Bounty bounty);

    /** Publish now, or at the post's scheduled time */
    void onPublishBounty(Bounty bounty);

    void onAddQuestion(Bounty bounty);

    void onAddSuccessMessage(Bounty bounty);

    void onGainInsights(Bounty bounty);

    void onCloseBounty(Bounty bounty);

    void onRecommendApplicantForBounty(Bounty bounty);

    /** BOOKMARK, COMMENT, LIKE, RATE and REPLY */
    void onBountyActionSelected(BountyAction action, Bounty bounty, BountyHolder holder);

    BaseActivity getActivity();

    void onStartRoleplay(Bounty bounty);

    void onReplyToRejection(Bounty bounty, View anchor);

    void onDeleteBounty(Bounty bounty);

    void onPayBounty(Bounty bounty);

    /** POST and POST_REBOUNTY */
    void onPostBounty(Bounty bounty);

    void onShareBounty(Bounty bounty);

    void onRebountyBounty(Bounty bounty);

    void onSendResume(Bounty bounty);
}
