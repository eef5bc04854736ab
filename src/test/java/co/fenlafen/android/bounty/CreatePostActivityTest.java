/*
 * Drives CreatePostActivity through its screens the way a user would, then checks what the save
 * wrote to the backend. Each test opens the activity from an intent, types into fields, picks
 * items in dialogs and clicks the save menu item. It then reads the saved cards back from the
 * user's sent path with QueueBackend and turns each into a Bounty with JsonUtils.MAPPER. Every
 * helper that acts on the UI idles the main looper afterwards, so work posted by a click or a
 * dialog has run before the next step or assertion.
 */
package co.fenlafen.android.bounty;

import static co.fenlafen.android.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import co.fenlafen.android.MainActivity;
import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.Reward;
import co.fenlafen.android.model.Survey;
import co.fenlafen.android.util.JsonUtils;
import co.fenlafen.server.QueueBackend;
import co.fenlafen.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class CreatePostActivityTest {
    /**
     * Path of the user's sent cards; saved() walks its children to find a post, and a refused save
     * must leave it empty.
     */
    private static final String SENT = "userSent/u-alice";

    @Before
    public void setUp() {
        // Runs before each test; the reset comes before Servers.start so the servers begin on a
        // fresh database.
        FirebaseDatabase.resetForTests();
        Servers.start();
    }

    /**
     * setup() takes the activity through create, start and resume; idling afterwards lets anything
     * posted while it loads finish before the test reads its views.
     */
    private static CreatePostActivity open(Intent intent) {
        CreatePostActivity a = Robolectric.buildActivity(CreatePostActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static CreatePostActivity open(BountyUiType type) {
        // Opens a blank new post of the given type; the third intent argument is left null.
        return open(BaseCreateActivity.newPostIntent(RuntimeEnvironment.getApplication(), type, null));
    }

    /**
     * Seeds a database value, such as a user setting, before the screen that reads it is opened.
     */
    private static void set(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so dialogs and listeners posted by the last
        // step take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView view(Activity a, int id) {
        return a.findViewById(id);
    }

    private static void type(Activity a, int id, String text) {
        view(a, id).setText(text);
    }

    private static String text(Activity a, int id) {
        return view(a, id).getText().toString();
    }

    private static void save(CreatePostActivity a) {
        // Goes through the options menu item, as a user's tap would, rather than calling the
        // activity's save code directly.
        shadowOf(a).clickMenuItem(action_save_post);
        idle();
    }

    private static void pick(int which) {
        // Idles first so the dialog opened by the previous click is the latest one; then clicks
        // the list item at position which.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        idle();
    }

    private static void confirm() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** waits for the badges/promotions to load */
    private static void chooseReward(CreatePostActivity a, int position) throws InterruptedException {
        // Badge and promotion choices load in the background, so selecting a spinner position may
        // show no dialog at first.
        AdapterView<?> spinner = a.findViewById(create_bounty_amount_type_spinner);
        Dialog before = ShadowDialog.getLatestDialog();
        // Fires the selection again every 10 ms, up to 500 times (about five seconds), stopping as
        // soon as a new dialog becomes the latest one.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == before; i++) {
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
            idle();
            Thread.sleep(10);
        }
    }

    private static void choice(Activity a, int index, String text, String amount) {
        // Each choice row holds the choice text in child 0 and its amount in child 1.
        LinearLayout row = (LinearLayout) ((LinearLayout) a.findViewById(create_bounty_choices_container)).getChildAt(index);
        ((TextView) row.getChildAt(0)).setText(text);
        ((TextView) row.getChildAt(1)).setText(amount);
    }

    /** by description (surveys: question) */
    private static Bounty saved(String description) {
        for (Object card : ((Map<?, ?>) QueueBackend.read(SENT)).values()) {
            // Each card keeps its post under the "bounty" key.
            Bounty b = JsonUtils.MAPPER.convertValue(((Map<?, ?>) card).get("bounty"), Bounty.class);
            Survey survey = b.getAsSurvey();
            // A survey-shaped post is matched by its question and any other post by its
            // description text.
            if (description.equals(survey != null ? survey.getQuestion() : b.getDescription().getText())) return b;
        }
        // Reached only when no saved card matches.
        throw new AssertionError("not saved: " + description);
    }

    @Test
    public void newPostsAreSavedAsDraftsWithTheValuesEntered() {
        set("userSettings/u-alice/ops/JOB:TARGET_URL", true);
        // Taken before anything is picked, so the expiry and scheduled time can be bounded between
        // this and the time of the check.
        long start = System.currentTimeMillis();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(action_new_post);
        // Position 1 in the new-post type list is the Job type.
        pick(1); // Job
        // MainActivity only starts the editor; its intent is opened here in a separate activity.
        CreatePostActivity a = open(shadowOf(main).getNextStartedActivity());
        assertTrue(a.getSupportActionBar().isShowing()); // shows the title and the save action
        type(a, create_bounty_description_et, "Weekend baker");
        type(a, create_bounty_amount_et, "150.5");
        type(a, create_bounty_target_url_et, "https://acme.example/jobs");
        view(a, create_bounty_expiry_time_add).performClick();
        pick(2); // 3 days
        view(a, create_bounty_schedule_for_et).performClick();
        confirm(); // date
        confirm(); // time
        view(a, create_bounty_post_for_et).performClick();
        pick(0); // Bob, my company's other member
        assertEquals("Jobs", text(a, create_bounty_show_in_et));
        save(a);

        Bounty job = saved("Weekend baker");
        assertEquals("DRAFT", job.getState());
        // "150.5" as typed is saved with two decimals, "150.50", in EUR.
        assertEquals("150.50 EUR", job.getReward().getMoney().getAmount() + " " + job.getReward().getMoney().getCurrency());
        // Subtracting exactly 3 days must land between the start of the test and now, so the
        // expiry counts from when the duration was picked.
        long expiry = job.getExpiresAt() - 3 * 86400000L; // 3 days from when picked
        assertTrue(expiry >= start && expiry <= System.currentTimeMillis());
        assertEquals("jobs", job.getListId());
        assertTrue(job.getPostAt() >= start);
        assertEquals("u-bob", job.getOnBehalfOf().getId());
        assertEquals("https://acme.example/jobs", job.getTargetUrl());

        // a fundraiser keeps its pledges in its survey and its goal in its terms
        a = open(BountyUiType.FUNDING);
        type(a, create_bounty_description_et, "New oven");
        type(a, create_bounty_goal_et, "5000");
        type(a, create_bounty_minimum_goal_et, "1000");
        choice(a, 0, "Bronze", "10");
        choice(a, 1, "Gold", "100");
        save(a);
        Bounty fund = saved("New oven");
        Survey survey = fund.getAsSurvey();
        assertEquals("funding", survey.getType());
        // The second choice row (index 1) is stored under option id "o2", carrying the 100 entered
        // as "100.00".
        assertEquals("100.00", survey.getOptions().get("o2").getReward().getMoney().getAmount());
        assertEquals("5000.00", fund.getEffectiveFundingGoal().getMoney().getAmount());
        assertEquals("1000.00", fund.getEffectiveMinFundingGoal().getMoney().getAmount());
    }

    @Test
    public void editingPrefillsThePostAndSavesOnlyTheChanges() throws Exception {
        // Single quotes keep the JSON readable here; they are turned into double quotes before
        // parsing.
        Bounty mine = JsonUtils.MAPPER.readValue(("{'id':'b-mine','type':'JOB','state':'ACTIVE','creator':{'id':'u-alice'},'listId':'jobs','listCode':'jobs',"
                + "'description':{'text':'Old text'},'reward':{'money':{'amount':'20.00','currency':'EUR'}},'rating':{'starPointsValue':5},"
                + "'distribution':{'areas':{'includes':[{'type':'GEO','code':'FR','text':'France'},{'type':'GEO','text':'Lyon, France'}]}}}").replace('\'', '"'), Bounty.class);
        // Two days ahead, so the expiry field shows "2 days".
        mine.setExpiresAt(System.currentTimeMillis() + 2 * 86400000L);
        set(SENT + "/b-mine/bounty", mine);
        set("userSettings/u-alice/ops/JOB:RATING_VALUE", true);

        CreatePostActivity a = open(BaseCreateActivity.editPostIntent(RuntimeEnvironment.getApplication(), mine));
        assertEquals("Old text", text(a, create_bounty_description_et));
        assertEquals("20.00", text(a, create_bounty_amount_et));
        assertEquals("2 days", text(a, create_bounty_expiry_date_tv));
        // Of the two included areas, the one with only text (no code) goes to the area field.
        assertEquals("Lyon, France", text(a, create_bounty_distribution_target_area)); // the region alone
        // The area with a code, FR shown as "France", goes to the group field.
        assertEquals("France", text(a, create_bounty_distribution_target_group)); // the group alone
        type(a, create_bounty_description_et, "New text");
        type(a, create_bounty_rating_star_value_tv, "20");
        save(a);

        assertEquals("New text", QueueBackend.read(SENT + "/b-mine/bounty/description/text"));
        assertEquals(20L, QueueBackend.read(SENT + "/b-mine/bounty/rating/starPointsValue"));
        // Only UPDATE_BOUNTY tasks are checked; their changes must name the description and the
        // edit stamp and nothing else, even though the rating was also written.
        for (Object task : ((Map<?, ?>) QueueBackend.read("queue/tasks")).values()) {
            if ("UPDATE_BOUNTY".equals(((Map<?, ?>) task).get("action"))) {
                Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) task).get("data");
                assertEquals(java.util.Set.of("description", "editedAt"), ((Map<?, ?>) data.get("changes")).keySet());
            }
        }
    }

    private static void refused(CreatePostActivity a, int field, String entered, String toast) {
        // The value is typed first, then saved; the refusal is read from the latest toast.
        type(a, field, entered);
        save(a);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static void refusedOnField(CreatePostActivity a, int field, String message) {
        save(a);
        // String.valueOf turns a missing error into "null", so a field with no error fails the
        // comparison instead of throwing.
        assertEquals(message, String.valueOf(view(a, field).getError()));
    }

    @Test
    public void eachRuleRefusesWithItsMessage() {
        CreatePostActivity a = open(BountyUiType.BOUNTY);
        // With an empty description the save stops on that field before any amount check.
        refusedOnField(a, create_bounty_description_et, "Say what the post is about");
        type(a, create_bounty_description_et, "Find my cat");
        refused(a, create_bounty_amount_et, "", "Enter an amount");
        // Each refusal keeps the activity open, so the next value is typed into the same screen.
        refused(a, create_bounty_amount_et, "0", "This amount is not valid");
        refused(a, create_bounty_amount_et, "2500", "The most you can enter is 2000");

        a = open(BountyUiType.FUNDING);
        type(a, create_bounty_description_et, "New oven");
        type(a, create_bounty_goal_et, "100");
        type(a, create_bounty_minimum_goal_et, "150");
        // A minimum of 150 over a goal of 100 is refused; the message shows the goal formatted as
        // "€100.00".
        refusedOnField(a, create_bounty_minimum_goal_et, "The minimum can't be more than the goal (€100.00)");
        // With the minimum lowered to 50 the goals pass, and the next rule met is the number of
        // choices.
        refused(a, create_bounty_minimum_goal_et, "50", "Add at least two choices");
        choice(a, 0, "Gold", "");
        view(a, create_bounty_add_survey_choice).performClick();
        // The add button creates a third row at index 2; "gold" and "Gold" count as the same
        // choice, while the empty row at index 1 is passed over.
        choice(a, 2, "gold", "");
        refused(a, create_bounty_minimum_goal_et, "50", "Two choices are the same");

        a = open(BountyUiType.CLASSIFIED);
        type(a, create_bounty_description_et, "Old bike");
        refusedOnField(a, create_bounty_target_url_et, "This field is required");
        // None of the refused saves above wrote anything under the sent path.
        assertNull(QueueBackend.read(SENT));
    }

    @Test
    public void pickedBadgeOrPromotionReplacesTheOther() throws InterruptedException {
        set("userSettings/u-alice/rewardTypes", List.of("MONEY", "BADGE", "PROMOTION"));
        CreatePostActivity a = open(BountyUiType.BOUNTY);
        type(a, create_bounty_description_et, "Best photo");
        chooseReward(a, 1);
        pick(0);
        assertEquals("Featured", text(a, create_bounty_reward_field));
        chooseReward(a, 2);
        pick(0);
        assertEquals("10% off any cake", text(a, create_bounty_reward_field));
        save(a);
        Reward reward = saved("Best photo").getReward();
        // The badge picked first is gone once the promotion is picked after it.
        assertNull(reward.getBadges());
        assertEquals("p1", reward.getPromotions().get(0).getId());
    }

    @Test
    public void distributionGroupTextBecomesTheAreasAndTheAddressedTo() {
        CreatePostActivity a = open(BountyUiType.JOB);
        type(a, create_bounty_description_et, "Team outing");
        type(a, create_bounty_amount_et, "10");
        view(a, create_bounty_distribution_target_group).performClick();
        // The group selector is a multi-choice MaterialDialog; indices are looked up by item text
        // so the test does not depend on item order.
        MaterialDialog selector = (MaterialDialog) ShadowDialog.getLatestDialog();
        List<CharSequence> items = selector.getItems();
        selector.setSelectedIndices(new Integer[]{items.indexOf("France"), items.indexOf("Acme staff")});
        selector.getActionButton(DialogAction.POSITIVE).performClick();
        // Chosen groups are joined with "; " in the field.
        assertEquals("France; Acme staff", text(a, create_bounty_distribution_target_group));
        type(a, create_bounty_distribution_exclude_group, "Spain");
        type(a, create_bounty_distribution_target_area, "Lyon, France");
        save(a);
        Bounty.Distribution.Areas areas = saved("Team outing").getDistribution().getAreas();
        // Includes keep the order France (code FR), Acme staff (code acme-staff), then the typed
        // area as text.
        assertEquals("FR acme-staff Lyon, France", areas.getIncludes().get(0).getCode() + " " + areas.getIncludes().get(1).getCode() + " " + areas.getIncludes().get(2).getText());
        // The typed excluded group "Spain" is saved by its code, ES.
        assertEquals("ES", areas.getExcludes().get(0).getCode());
        // The addressed-to text keeps the country as is and words the staff group as "The group of
        // Acme staff".
        assertEquals("France; The group of Acme staff", saved("Team outing").getTo().getText());

        // a survey's choice is addressed as it is
        a = open(BountyUiType.JOB);
        type(a, create_bounty_description_et, "Cake tasting");
        type(a, create_bounty_amount_et, "10");
        // Text of the form "#question/answer" addresses those who gave that answer to the survey.
        type(a, create_bounty_distribution_target_group, "#Best cake/Chocolate");
        save(a);
        assertEquals("Those who answered Chocolate to #Best cake", saved("Cake tasting").getTo().getText());
    }
}
