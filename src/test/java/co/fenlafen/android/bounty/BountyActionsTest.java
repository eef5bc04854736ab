/*
 * Robolectric tests of the action buttons on the post rows of the main activity, checking which
 * buttons each row shows and what a click writes to the in-memory Firebase database or shows as a
 * toast or dialog. setUp resets the database, starts the servers and builds MainActivity. row lays
 * out the list and finds a holder by title, and click presses that holder's button for an action.
 * stored returns a listener's result at once, so it relies on the callback running before the
 * method returns. myDraft creates the user's own post, switches to the my-posts view and returns
 * that post's stored path.
 */
package co.fenlafen.android.bounty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import co.fenlafen.android.MainActivity;
import co.fenlafen.android.R;
import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.routing.ResponseRoute;
import co.fenlafen.android.service.Services;
import co.fenlafen.server.Servers;

import static co.fenlafen.android.bounty.BountyAction.*;

@RunWith(RobolectricTestRunner.class)
public class BountyActionsTest {
    /**
     * The user's stream of posts; tests append a post id and /bounty/ to reach that post's stored
     * fields.
     */
    private static final String STREAM = "userStreams/u-alice/";
    private MainActivity activity;

    @Before
    public void setUp() {
        FirebaseDatabase.resetForTests();
        Servers.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The laid-out row whose title is given */
    private BountyHolder row(String title) {
        // Laying out at 1080 by 20000 pixels creates child views for the rows that fit; rows are
        // searched among those children, so a title beyond that height fails with no row.
        RecyclerView list = activity.findViewById(R.id.posts_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (title.equals(((TextView) child.findViewById(R.id.bounty_title)).getText().toString()))
                return (BountyHolder) list.getChildViewHolder(child);
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * buttons maps each action the row shows to its button view.
     */
    private void click(String title, BountyAction action) {
        row(title).buttons.get(action).performClick();
    }

    /** The action's view: its place among the row's icons or buttons */
    private static View view(BountyHolder holder, BountyAction action) {
        // TEXT-style actions are looked up in bounty_icons and the rest in bounty_buttons, and the
        // index counts only earlier keys of the same style. For example, with keys A of TEXT style
        // followed by B and C of another style, C is child 1 of bounty_buttons.
        boolean text = action.getActionStyle() == BountyActionButton.ActionStyle.TEXT;
        ViewGroup group = holder.itemView.findViewById(text ? R.id.bounty_icons : R.id.bounty_buttons);
        int i = 0;
        for (BountyAction a : holder.buttons.keySet()) {
            if (a == action) return group.getChildAt(i);
            if ((a.getActionStyle() == BountyActionButton.ActionStyle.TEXT) == text) i++;
        }
        // Reached only when the action is not among the row's keys.
        return null;
    }

    private static Object stored(String path) {
        // A one-element array lets the anonymous listener hand the value back; if the callback had
        // not yet run, null would come back, the same as for an absent path.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        return value[0];
    }

    private static void store(String path, Object value) {
        // Writing null removes the path, which the respond test uses to clear a post's responses.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /**
     * The draft's id is read after createBounty stores it; the my_posts menu item switches the
     * list to the user's own posts so that row can find it.
     */
    private String myDraft() throws Exception {
        Bounty draft = new Bounty();
        draft.setTitle("My draft");
        Services.get().getBountyService().createBounty(draft);
        shadowOf(activity).clickMenuItem(R.id.action_my_posts);
        return "userSent/u-alice/" + draft.getId() + "/bounty/";
    }

    @Test
    public void rowsShowTheOwnerActionsOrTheReactions() throws Exception {
        // Button order is the key order of holder.buttons: the job post leads with MESSAGE, the
        // sale post ends with CHAT, and the own draft shows only owner actions.
        assertEquals(Arrays.asList(MESSAGE, LIKE, COMMENT, BOOKMARK, RATE, RESPOND, SHARE, REBOUNTY),
                Arrays.asList(row("Weekend baker wanted").buttons.keySet().toArray()));
        assertEquals(Arrays.asList(LIKE, COMMENT, BOOKMARK, RATE, RESPOND, SHARE, REBOUNTY, CHAT),
                Arrays.asList(row("Used deck oven for sale").buttons.keySet().toArray()));
        myDraft();
        assertEquals(Arrays.asList(PUBLISH, EDIT, DELETE), Arrays.asList(row("My draft").buttons.keySet().toArray()));
        assertEquals("Publish", ((TextView) view(row("My draft"), PUBLISH)).getText().toString());
    }

    @Test
    public void ownerButtonsChangeTheStoredPost() throws Exception {
        String path = myDraft();
        // The button is held across the publish, so the second click repeats the action from the
        // draft state and the service refuses it.
        BountyActionButton publish = row("My draft").buttons.get(PUBLISH);
        publish.performClick();
        assertEquals("ACTIVE", stored(path + "state"));
        assertEquals("Publish: done", ShadowToast.getTextOfLatestToast());
        // the button of the state before: the service's refusal reaches the user
        publish.performClick();
        assertEquals("Cannot activate when ACTIVE", ShadowToast.getTextOfLatestToast());
        // PAUSE and RESUME are taken from a freshly laid-out row because the row's buttons change
        // with the state.
        click("My draft", PAUSE);
        assertEquals("PAUSED", stored(path + "state"));
        click("My draft", RESUME);
        assertEquals("ACTIVE", stored(path + "state"));
    }

    @Test
    public void likeAndBookmarkChangeTheStoredPost() {
        String tips = "Best sourdough starter tips?";
        // A like sets likedAt, raises stats.likesCount to 1 (read back as a Long) and shows the
        // count on the button; bookmark sets the userFavorites entry on the first click and
        // removes it on the second.
        click(tips, LIKE);
        assertNotNull(stored(STREAM + "b-bob-3/bounty/likedAt"));
        assertEquals(1L, stored(STREAM + "b-bob-3/bounty/stats/likesCount"));
        assertEquals("1", ((TextView) view(row(tips), LIKE).findViewById(R.id.action_btn_txt)).getText().toString());
        click(tips, BOOKMARK);
        assertNotNull(stored(STREAM + "b-bob-3/bounty/favoritedAt"));
        assertNotNull(stored("userFavorites/u-alice/b-bob-3"));
        click(tips, BOOKMARK);
        assertNull(stored("userFavorites/u-alice/b-bob-3"));
    }

    @Test
    public void rateIsGreyWithoutRatingThenRatesOnceWithTheChosenStars() {
        // On this row RATE is inert: it has no click listener and its icon carries the dark grey
        // tint.
        View notRateable = view(row("Weekend baker wanted"), RATE);
        assertFalse(notRateable.hasOnClickListeners());
        assertEquals(ContextCompat.getColor(activity, R.color.action_dark_grey),
                ImageViewCompat.getImageTintList((ImageView) notRateable.findViewById(R.id.action_btn_icn)).getDefaultColor());

        String tips = "Best sourdough starter tips?";
        // A balance of 2 points caps the star list at two choices. Picking position 1 rates 2
        // stars, which stores amount 2 and spends both points, leaving 0.
        store("users/u-alice/points/POINTS", 2);
        click(tips, RATE);
        AlertDialog stars = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, stars.getListView().getCount()); // no more stars than my balance
        stars.getListView().performItemClick(null, 1, 1);
        assertEquals(2L, stored(STREAM + "b-bob-3/bounty/rating/userRatings/u-alice/amount"));
        assertEquals(0L, stored("users/u-alice/points/POINTS"));
        // Clearing toasts ensures the message checked comes from the second click; a repeat rating
        // reports the earlier amount and opens no new dialog.
        ShadowToast.reset();
        click(tips, RATE);
        assertEquals("You rated this 2 stars", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Stores the user's response, with id r- plus the post id and the given state, optionally
     * setting the post type first.
     */
    private void respondTo(String id, String type, String state) {
        Map<String, Object> response = new HashMap<>();
        response.put("id", "r-" + id);
        response.put("state", state);
        if (type != null) store(STREAM + id + "/bounty/type", type);
        store(STREAM + id + "/bounty/responses/u-alice", response);
    }

    /**
     * Toasts are cleared so a click that shows none returns null rather than an older message.
     */
    private String respondToast(String title) {
        ShadowToast.reset();
        click(title, RESPOND);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void respondRepliesWhenAllowedElseSaysWhy() {
        // The reply text depends on the stored response and the post state. No response gives the
        // not-available toast and ACCEPTED congratulates. PENDING says applied on the job and
        // replied on the tips post. A CLOSED post with no responses refuses.
        String job = "Weekend baker wanted", tips = "Best sourdough starter tips?";
        assertEquals("Reply is not available in this app yet", respondToast(job));
        respondTo("b-bob-1", null, "ACCEPTED");
        assertEquals("Congratulations, you got the job!", respondToast(job));
        respondTo("b-bob-1", null, "PENDING");
        assertEquals("You already applied to this job", respondToast(job));
        respondTo("b-bob-3", null, "PENDING");
        assertEquals("You already replied to this post", respondToast(tips));
        store(STREAM + "b-bob-3/bounty/responses", null);
        store(STREAM + "b-bob-3/bounty/state", "CLOSED");
        assertEquals("You cannot reply to this post", respondToast(tips));

        // On the sale post a pending response opens ResponseDetailsActivity with the response id
        // as an extra instead of a toast, and that screen shows the response's state text.
        respondTo("b-bob-2", null, "PENDING");
        click("Used deck oven for sale", RESPOND);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResponseDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("r-b-bob-2", details.getStringExtra(ResponseRoute.EXTRA_RESPONSE_ID));
        // the details screen finds the response on the post
        TextView shown = Robolectric.buildActivity(ResponseDetailsActivity.class, details).setup().get().findViewById(R.id.response_details_text);
        assertTrue(shown.getText().toString(), shown.getText().toString().startsWith("pending"));
    }

    @Test
    public void payConfirmsTheTotalThenPaysEachClaimant() throws Exception {
        String path = myDraft();
        // A reward of 25.00 EUR with two claims gives a confirmed total of 2 × 25.00 = 50.00, one
        // payee per claim.
        store(path + "reward", Map.of("money", Map.of("amount", "25.00", "currency", "EUR")));
        store(path + "state", "CLOSED");
        for (String id : new String[] { "u-bob", "u-carol" })
            store(path + "snippets/claims/c-" + id, Map.of("claimId", "c-" + id, "from", Map.of("id", id)));
        click("My draft", PAY);
        AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Paying €50.00 to 2 payee(s)", ((TextView) summary.findViewById(android.R.id.message)).getText().toString());
        // After confirming, idling the main looper lets the posted work finish. Each claimant then
        // has one PAY_BOUNTY task in queue/tasks, the claims under snippets are removed, and PAY
        // is gone from the row.
        summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int paid = 0;
        for (Object task : ((Map<?, ?>) stored("queue/tasks")).values())
            if ("PAY_BOUNTY".equals(((Map<?, ?>) task).get("action"))) paid++;
        assertEquals(2, paid);
        assertNull(stored(path + "snippets"));
        assertFalse(row("My draft").buttons.containsKey(PAY));
    }

    @Test
    public void rebountyOnceThenSaysAlreadyRebountied() {
        String tips = "Best sourdough starter tips?";
        // The first rebounty saves a draft copy; a second click on the same post is refused with a
        // toast.
        click(tips, REBOUNTY);
        assertEquals("Rebounty saved as a draft in your posts", ShadowToast.getTextOfLatestToast());
        click(tips, REBOUNTY);
        assertEquals("You already rebountied this post", ShadowToast.getTextOfLatestToast());
    }
}
