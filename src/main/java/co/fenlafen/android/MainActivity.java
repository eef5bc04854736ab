/*
 * Main screen for a signed-in user who has accepted the terms. It builds the navigation drawer,
 * keeps it in step with two database references it listens to, and shows a list of posts whose
 * query switches between the stream, a chosen list and my own posts. Drawer choices arrive through
 * the OnDrawerNavigation callbacks and row actions through OnBountyActionListener. Most actions go
 * through run, which calls a BountyService operation, reports its refusal or success and redraws
 * the list. Server calls that answer later go through answer instead. The listeners added in
 * onCreate are removed in onDestroy.
 */
package co.fenlafen.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import co.fenlafen.android.bounty.BaseCreateActivity;
import co.fenlafen.android.bounty.BountyAction;
import co.fenlafen.android.bounty.BountyAdapter;
import co.fenlafen.android.bounty.BountyHolder;
import co.fenlafen.android.bounty.BountyUiType;
import co.fenlafen.android.bounty.OnBountyActionListener;
import co.fenlafen.android.drawer.AppDrawer;
import co.fenlafen.android.drawer.OnDrawerNavigation;
import co.fenlafen.android.model.BaseSettings;
import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.Comment;
import co.fenlafen.android.model.Lists;
import co.fenlafen.android.model.PointCurrency;
import co.fenlafen.android.model.Points;
import co.fenlafen.android.model.Reward;
import co.fenlafen.android.model.User;
import co.fenlafen.android.model.UserData;
import co.fenlafen.android.service.BaseService;
import co.fenlafen.android.service.BountyService;
import co.fenlafen.android.service.Services;
import co.fenlafen.android.service.UserService;
import co.fenlafen.android.start.SignupActivity;
import co.fenlafen.android.start.YourOrderActivity;
import co.fenlafen.android.ui.AuthorPref;
import co.fenlafen.android.ui.BaseActivity;
import co.fenlafen.android.ui.ListManager;
import co.fenlafen.android.ui.ResCache;
import co.fenlafen.android.ui.Salute;
import co.fenlafen.android.util.CurrencyUtils;
import timber.log.Timber;

/**
 * The main screen: toolbar, the navigation drawer and the content area (R.id.main_content).
 */
public class MainActivity extends BaseActivity implements OnDrawerNavigation, OnBountyActionListener {

    /**
     * Stays null when onCreate returns early, which is why onDestroy, onSaveInstanceState and
     * onBackPressed test it.
     */
    AppDrawer appDrawer;
    private BountyAdapter posts;

    /** Rebuilds the drawer when my data or settings change (and once when registered) */
    private final ValueEventListener changes = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            // One listener serves both references, so a change to either one rebuilds the whole
            // drawer and refreshes the profile icon from the current signed-in user.
            appDrawer.rebuild();
            appDrawer.refreshProfileIcon(Services.get().getCurrentUser());
            // turning home-as-up on shows the up arrow: give the toolbar the drawer's icon back
            if (appDrawer.getNavMode() == BaseSettings.NavModeInfo.NavMode.DRAWER) {
                appDrawer.getDrawer().getActionBarDrawerToggle().syncState();
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            // The failure is only logged, and the drawer keeps whatever it last built.
            Timber.w(error.toException(), "Cannot listen to my data");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseUser me = Services.get().getCurrentUser();
        // With no signed-in user the screen closes before any layout is set, leaving appDrawer and
        // posts null.
        if (me == null) {
            finish();
            return;
        }
        // a user who has not accepted the terms signs up first
        if (SignupActivity.openIfNeeded(this)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        // The drawer is built after setSupportActionBar so the toolbar is already the action bar,
        // and this activity receives its navigation callbacks.
        appDrawer = AppDrawer.create(this, toolbar, me, savedInstanceState, this);
        UserService users = Services.get().getUserService();
        // Both references get the same listener instance, so onDestroy can take that one object
        // off each of them.
        users.getMyUserDataRef().addValueEventListener(changes);
        users.getMySettingsRef().addValueEventListener(changes);
        if (savedInstanceState != null) {
            // the rebuild replaced the restored items: restore their expanded state again ("_selection" is Drawer's key)
            appDrawer.getDrawer().getAdapter().withSavedInstanceState(savedInstanceState, "_selection");
        }
        // OWNER is the author preference for every row; the adapter listens to nothing until
        // setQuery, which showStream calls next.
        posts = new BountyAdapter(new ResCache(this), this, AuthorPref.OWNER);
        RecyclerView list = findViewById(R.id.posts_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(posts);
        showStream();
    }

    @Override
    protected void onDestroy() {
        // Stops the adapter's query listener; posts is null when onCreate returned early.
        if (posts != null) posts.stop();
        // appDrawer is assigned only after the early returns, so a non-null value shows that the
        // two listeners were added.
        if (appDrawer != null) {
            UserService users = Services.get().getUserService();
            users.getMyUserDataRef().removeEventListener(changes);
            users.getMySettingsRef().removeEventListener(changes);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        if (appDrawer != null) {
            // The drawer adds its state and returns the bundle that is then passed to the
            // superclass.
            outState = appDrawer.saveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; only a press with the drawer closed leaves the screen.
        if (appDrawer != null && appDrawer.isDrawerOpen()) {
            appDrawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    // the header keeps the drawer open after a profile click: close it here
    @Override
    public void onMyProfileSelected() {
        appDrawer.closeDrawer();
        notAvailable(getString(R.string.drawer_item_my_profile));
    }

    @Override
    public void onCompanyProfileSelected() {
        appDrawer.closeDrawer();
        // When my user data or its company is null, the message is built with an empty name.
        UserData data = Services.get().getUserService().getMyUserDataOpt();
        notAvailable(data != null && data.getCompany() != null ? data.getCompany().getName() : "");
    }

    @Override
    public void onItemSelected(AppDrawer.DrawerItem item) {
        switch (item) {
            case ORDER_HISTORY:
                startActivity(new Intent(this, YourOrderActivity.class));
                break;
            case SIGN_OUT:
                // After signing out, finishAffinity closes this activity and those below it in the
                // task.
                FirebaseAuth.getInstance().signOut();
                finishAffinity();
                break;
            case TERMS:
            case PRIVACY:
                // Terms and privacy hand their web address to onCustomItemSelected, which first
                // asks ListManager whether the string names a list.
                onCustomItemSelected(getString(item == AppDrawer.DrawerItem.TERMS ? R.string.terms_url : R.string.privacy_url));
                break;
            // Every other item only shows the not-available message with its own label.
            default:
                notAvailable(getString(item.label));
        }
    }

    /** A list action shows the list, a web address opens in the browser */
    @Override
    public void onCustomItemSelected(String action) {
        // A list that is found and is not a webview is shown in place. A webview list opens its
        // URL. With no list, an action containing "://" opens as given, and anything else only
        // warns.
        Lists.ListDef list = ListManager.getListDefFromAction(this, action);
        if (list != null && !list.isWebview()) {
            showList(list);
        } else if (list != null || (action != null && action.contains("://"))) {
            try {
                // ActivityNotFoundException means no installed app handles the address, and the
                // same warning as for an unknown action is shown.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(list != null ? list.getUrl() : action)));
            } catch (ActivityNotFoundException e) {
                Salute.warn(this, R.string.msg_nothing_to_open, Toast.LENGTH_SHORT).show();
            }
        } else {
            Salute.warn(this, R.string.msg_nothing_to_open, Toast.LENGTH_SHORT).show();
        }
    }

    /** Shows the list's posts in the content area */
    void showList(Lists.ListDef list) {
        // A list without a name falls back to the app name as its title.
        setTitle(list.getName() != null ? list.getName() : getString(R.string.app_name));
        // setQuery stops the previous query before listening to the new one; these cards are
        // sorted newest first and are not marked outbound.
        posts.setQuery(bounties().getBountiesQuery(list, Bounty.SortKey.NEWEST), false);
    }

    // --- the posts list and the actions of its rows ---

    void showStream() {
        // The stream is a fresh ListDef whose kind is STREAM's name, so showList turns it into a
        // query like any other list.
        Lists.ListDef stream = new Lists.ListDef();
        stream.setKind(Lists.ListKind.STREAM.name());
        stream.setName(getString(R.string.menu_stream));
        showList(stream);
    }

    void showMyPosts() {
        setTitle(R.string.menu_my_posts);
        // My sent cards are the only ones marked outbound (true).
        posts.setQuery(bounties().getMySentCards(), true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_new_post) {
            // Items of R.array.post_kinds map to BountyUiType by position, so the array has to
            // list the kinds in the enum's order; the new post gets no creation context.
            new AlertDialog.Builder(this).setTitle(R.string.menu_new_post).setItems(R.array.post_kinds, (d, which) ->
                    startActivity(BaseCreateActivity.newPostIntent(this, BountyUiType.values()[which], null))).show();
        } else if (item.getItemId() == R.id.action_my_posts) {
            showMyPosts();
        } else if (item.getItemId() == R.id.action_stream) {
            showStream();
        } else {
            // Unhandled items return the superclass's answer, and handled ones return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private BountyService bounties() {
        // The service is looked up on each call rather than kept in a field.
        return Services.get().getBountyService();
    }

    /** Runs the operation; its refusal or (with a label) its success is shown. The list shows the new state. */
    private boolean run(Bounty bounty, BountyService.ValidatedConsumer<Bounty> op, @StringRes int labelRes) {
        // op throws ValidationException when the service refuses; its message is shown and false
        // is returned. A label of 0 keeps success silent, as for like and bookmark. The finally
        // block redraws the list in every case, even when another exception passes through.
        try {
            op.accept(bounty);
            if (labelRes != 0) showMessage(getString(R.string.msg_action_done, getString(labelRes)));
            return true;
        } catch (BaseService.ValidationException e) {
            showMessage(e.getMessage());
            return false;
        } finally {
            posts.notifyDataSetChanged();
        }
    }

    /** The server's answer to the consumer, its error to the user */
    private <T> BaseService.Consumer<BaseService.Result<T>> answer(BaseService.Consumer<T> consumer) {
        // A result with neither data nor error shows nothing, but the list is still redrawn.
        return result -> {
            if (result.hasData()) consumer.accept(result.getData());
            else if (result.isError()) showMessage(result.getError().toString());
            posts.notifyDataSetChanged();
        };
    }

    @Override
    public BaseActivity getActivity() {
        return this;
    }

    @Override
    public void onPublishBounty(Bounty bounty) {
        // Publishing calls activateBounty; the label only names the action in the success message.
        run(bounty, bounties()::activateBounty, R.string.menu_bounty_publish);
    }

    @Override
    public void onPauseBounty(Bounty bounty) {
        run(bounty, bounties()::pauseBounty, R.string.menu_bounty_pause);
    }

    @Override
    public void onResumeBounty(Bounty bounty) {
        run(bounty, bounties()::resumeBounty, R.string.menu_bounty_resume);
    }

    @Override
    public void onCloseBounty(Bounty bounty) {
        run(bounty, bounties()::closeBounty, R.string.menu_bounty_close);
    }

    @Override
    public void onDeleteBounty(Bounty bounty) {
        run(bounty, bounties()::deleteMyBounty, R.string.delete);
    }

    @Override
    public void onEditBounty(Bounty bounty) {
        startActivity(BaseCreateActivity.editPostIntent(this, bounty));
    }

    @Override
    public void onPostBounty(Bounty bounty) {
        run(bounty, bounties()::postBounty, R.string.option_post_to_edge);
    }

    @Override
    public void onRebountyBounty(Bounty bounty) {
        // Rebountying answers asynchronously, so it bypasses run: the success message comes only
        // through answer, which also shows any error.
        bounties().rebountyBounty(bounty, null, answer(r -> showMessage(getString(R.string.msg_rebountied))));
    }

    @Override
    public void onShareBounty(Bounty bounty) {
        // run only wraps the request for a share link and, with label 0, shows nothing itself; the
        // link appears later, when the server answers.
        run(bounty, b -> bounties().createShareLink(b, answer(r -> showMessage(getString(R.string.msg_share_link, r.getLink())))), 0);
    }

    /** The summary to confirm, then the post's payee candidates are paid its reward */
    @Override
    public void onPayBounty(Bounty bounty) {
        // There are three steps: invoiceBounty returns a summary whose total is shown; confirming
        // asks listPayeeCandidates; that answer leads to payBounty with the post's own reward and
        // the candidate list.
        bounties().invoiceBounty(bounty, null, answer(s -> {
            Reward total = s.getTotal();
            String text = total.hasMoney() ? CurrencyUtils.formatMoney(this, total.getMoney()) : "";
            // For example, formatted money "M" and 50 points give "M + 50 " followed by the
            // currency, while points alone give "50 " and the currency, without the joiner.
            if (total.hasPoints()) text += (text.isEmpty() ? "" : " + ") + total.getPoints().getAmount() + " " + total.getPoints().getCurrency();
            new AlertDialog.Builder(this).setMessage(getString(R.string.msg_pay_summary, text, s.getPayees()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.bounty_notification_pay, (d, which) -> bounties().listPayeeCandidates(bounty.getId(),
                            answer(c -> run(bounty, b -> bounties().payBounty(b, b.getReward(), c.getList()), R.string.bounty_notification_pay))))
                    .show();
        }));
    }

    @Override
    public void onTalentInterested(Bounty bounty) {
        run(bounty, bounties()::applyAsParticipantToBounty, R.string.lbl_interested);
    }

    @Override
    public void onTalentNotInterested(Bounty bounty) {
        // Dismissing always passes the reason NOT_INTERESTED.
        run(bounty, b -> bounties().dismissBounty(b, Bounty.DismissReason.NOT_INTERESTED), R.string.lbl_not_interested);
    }

    @Override
    public void onReserveBounty(Bounty bounty) {
        run(bounty, bounties()::claimBounty, R.string.lbl_onit);
    }

    @Override
    public void onBountyActionSelected(BountyAction action, Bounty bounty, BountyHolder holder) {
        switch (action) {
            case LIKE:
                // The post's current liked state is passed along with it, and label 0 keeps
                // success silent.
                run(bounty, b -> bounties().toggleLikedState(b, b.isLiked()), 0);
                break;
            case BOOKMARK:
                run(bounty, b -> {
                    // The favorite state chooses between remove and add, which makes the bookmark
                    // a toggle.
                    if (b.isFavorite()) bounties().removeFromFavorites(b);
                    else bounties().addToFavorites(b);
                }, 0);
                break;
            case COMMENT:
                EditText input = new EditText(this);
                input.setHint(R.string.lbl_comment_hint);
                new AlertDialog.Builder(this).setView(input).setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, (d, which) -> {
                            // Input that is blank after trimming is dropped; otherwise the comment
                            // is added, the comment count is raised and the list is redrawn.
                            if (input.getText().toString().trim().isEmpty()) return;
                            bounties().addComment(bounty, Comment.newComment(input.getText().toString().trim(), null));
                            bounties().increaseCommentStat(bounty);
                            posts.notifyDataSetChanged();
                        }).show();
                break;
            case RATE: // no more stars than my POINTS balance
                Integer balance = UserData.pointsBalance(Services.get().getUserService().getMyUserDataOpt());
                // The star count is the balance clamped to 0..3. A null or negative balance gives
                // no items, 2 gives two and 10 gives three.
                String[] stars = new String[balance == null ? 0 : Math.max(0, Math.min(3, balance))];
                for (int i = 0; i < stars.length; i++)
                    stars[i] = getResources().getQuantityString(R.plurals.lbl_stars_count, i + 1, i + 1);
                new AlertDialog.Builder(this).setTitle(R.string.lbl_rate_title)
                        .setItems(stars, (d, which) -> rate(bounty, which + 1, stars[which], balance)).show();
                break;
            default: // REPLY: no responses are written in this app
                notAvailable(getString(R.string.menu_bounty_reply));
        }
    }

    /** Rates with my POINTS balance as the most I can give */
    private void rate(Bounty bounty, int stars, String starsText, int balance) {
        // The balance becomes the maximum in POINTS, and the rating is reported only when run
        // returns true, meaning rateBounty did not refuse.
        Points max = new Points(balance, PointCurrency.POINTS);
        if (run(bounty, b -> bounties().rateBounty(b, null, stars, max, null), 0))
            showMessage(getString(R.string.lbl_rated_this_frm, starsText));
    }

    @Override
    public void onReplyToUser(Bounty bounty, Comment comment, User user, View anchor) {
        notAvailable(getString(R.string.msg_message_user, user));
    }

    @Override
    public void onReplyToRejection(Bounty bounty, View anchor) {
        notAvailable(getString(R.string.menu_bounty_reply));
    }

    @Override
    public void onRecommendApplicantForBounty(Bounty bounty) {
        notAvailable(getString(R.string.lbl_recommend));
    }

    @Override
    public void onEditBundle(Bounty bounty) {
        notAvailable(getString(R.string.menu_bounty_edit));
    }

    @Override
    public void onReorderPosts(Bounty bounty) {
        notAvailable(getString(R.string.menu_bundle_reorder));
    }

    @Override
    public void onAddQuestion(Bounty bounty) {
        notAvailable(getString(R.string.menu_add_question));
    }

    @Override
    public void onAddSuccessMessage(Bounty bounty) {
        notAvailable(getString(R.string.menu_add_success_message));
    }

    @Override
    public void onGainInsights(Bounty bounty) {
        notAvailable(getString(R.string.menu_bounty_gain_insights));
    }

    @Override
    public void onStartRoleplay(Bounty bounty) {
        notAvailable(getString(R.string.lbl_roleplay));
    }

    @Override
    public void onSendResume(Bounty bounty) {
        notAvailable(getString(R.string.lbl_send_resume));
    }

    /**
     * Every action that has no screen in this app ends here as a short info toast naming the item.
     */
    private void notAvailable(String what) {
        Salute.info(this, getString(R.string.msg_no_screen, what), Toast.LENGTH_SHORT).show();
    }
}
