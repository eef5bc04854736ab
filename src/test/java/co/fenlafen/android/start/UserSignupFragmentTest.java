/*
 * Drives SignupActivity, and once MainActivity, under Robolectric. Per-user ops flags under
 * userSettings decide which signup fields appear and whether the form is shown at all. Each test
 * resets the database and starts the servers, may overwrite the stored user or set flags, and only
 * then launches. The form reflects the flags present at launch, and a second launch picks up
 * changed flags. assertCompleted checks that signup finished and opened MainActivity. GeoIP
 * answers arrive later and are polled with await.
 */
package co.fenlafen.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import co.fenlafen.android.MainActivity;
import co.fenlafen.android.R;
import co.fenlafen.android.model.Op;
import co.fenlafen.android.model.UserData;
import co.fenlafen.android.service.Services;
import co.fenlafen.android.ui.LazyDatePicker;
import co.fenlafen.android.util.DateUtil;
import co.fenlafen.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class UserSignupFragmentTest {
    /**
     * Replaced by each launch; view and assertShown always read the latest activity.
     */
    private Activity activity;

    @Before
    public void setUp() {
        FirebaseDatabase.resetForTests();
        Servers.start();
    }

    private static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /**
     * Writes one boolean per Op under userSettings/u-alice/ops/<name>, so true turns a flag on and
     * false turns it off.
     */
    private static void ops(boolean allowed, Op... ops) {
        for (Op op : ops) db("userSettings/u-alice/ops/" + op.name()).setValue(allowed);
    }

    /**
     * Reads back through the user service, so asserts see exactly what the activity saved.
     */
    private static UserData stored() {
        return Services.get().getUserService().getMyUserDataOpt();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void launch() {
        // setup() carries the activity through create, start, resume and visible, so fields are
        // laid out and filled before any assertion.
        activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call in the same test
     * would see null.
     */
    private void assertCompleted() {
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Only VISIBLE and GONE are expected; an INVISIBLE view fails either way.
     */
    private void assertShown(boolean shown, int... ids) {
        for (int id : ids) assertEquals(shown ? View.VISIBLE : View.GONE, view(id).getVisibility());
    }

    /**
     * Same 500 × 10 ms limit as the edge test's await, but it stops on a condition; on timeout it
     * returns quietly and the next assert fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void withoutSignupStoresAgreementAndGeoIpPlaceAndCompletes() throws Exception {
        // a user with no agreement: the main screen opens signup first
        db("users/u-alice").setValue(Map.of("role", "OWNER"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(SignupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With NEEDS_SIGNUP off, launching completes at once without showing the form, yet still
        // stores an agreement time.
        ops(false, Op.NEEDS_SIGNUP);
        launch();
        assertCompleted();
        // nothing stored about the place: GeoIP answers from the request's language
        await(() -> stored().getCountryCode() != null);
        assertEquals(Locale.getDefault().getCountry(), stored().getCountryCode());
        assertNotNull(stored().getLegal().getAgreedAt());
    }

    @Test
    public void geoIpCountryAloneEnablesNext() throws Exception {
        db("users/u-alice").setValue(Map.of("role", "OWNER"));
        // With city and explicit terms off, only the country is needed. GeoIP fills it as "United
        // States", and that alone enables next.
        ops(false, Op.NEEDS_SIGNUP_CITY, Op.NEEDS_EXPLICIT_TOS);
        launch();
        EditText country = view(R.id.signup_country_et);
        await(() -> country.getText().length() > 0);
        assertEquals("United States", country.getText().toString());
        assertTrue(view(R.id.signup_next_btn).isEnabled());
    }

    @Test
    public void fieldsFollowTheFlags() {
        // seed: signup with terms and city
        launch();
        // The default flags give the setup1_title title and the lbl_lets_go button text.
        assertEquals(activity.getString(R.string.setup1_title), activity.getTitle().toString());
        assertShown(true, R.id.signup_country_et, R.id.signup_city_til, R.id.signup_terms_container);
        assertShown(false, R.id.signup_phone_number_container, R.id.signup_photo_img, R.id.signup_birthdate_et, R.id.signup_gender_container);
        assertEquals(activity.getString(R.string.lbl_lets_go), ((Button) view(R.id.signup_next_btn)).getText().toString());

        // The second launch reads the new flags, changing the title, the button text and the
        // visible fields.
        ops(true, Op.NEEDS_SIGNUP_DOB, Op.NEEDS_SIGNUP_INFO, Op.NEEDS_SIGNUP_GENDER);
        ops(false, Op.NEEDS_SIGNUP_CITY, Op.NEEDS_EXPLICIT_TOS);
        launch();
        assertEquals(activity.getString(R.string.lbl_confirm_your_information), activity.getTitle().toString());
        assertShown(true, R.id.signup_phone_number_container, R.id.signup_photo_lbl, R.id.signup_photo_img,
                R.id.signup_dob_lbl, R.id.signup_birthdate_et, R.id.signup_gender_container);
        assertShown(false, R.id.signup_city_til, R.id.signup_terms_container);
        assertEquals(activity.getString(R.string.lbl_continue), ((Button) view(R.id.signup_next_btn)).getText().toString());
    }

    @Test
    public void nextWaitsForTheRulesSubmitWarnsThenStores() {
        ops(true, Op.NEEDS_SIGNUP_DOB, Op.NEEDS_SIGNUP_INFO, Op.NEEDS_SIGNUP_GENDER);
        ops(false, Op.NEEDS_SIGNUP_CITY);
        // a stored country the list does not know: the first name shows, no country is chosen
        db("users/u-alice").setValue(Map.of("countryCode", "ZZ"));
        launch();
        Button next = view(R.id.signup_next_btn);
        EditText country = view(R.id.signup_country_et);
        EditText phone = view(R.id.intl_phone_edit__phone);
        LazyDatePicker dob = view(R.id.signup_birthdate_et);
        CompoundButton male = view(R.id.signup_male_rb), female = view(R.id.signup_female_rb);
        // Belgium is shown but not chosen, so next stays disabled.
        assertEquals("Belgium", country.getText().toString());
        assertFalse(next.isEnabled());

        country.performClick();
        // Index 4 of the popup list is Spain, as the next assert shows. Next stays disabled
        // because phone, photo, dob, gender and terms are still missing.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(4);
        assertEquals("Spain", country.getText().toString());
        assertFalse(next.isEnabled());

        // performClick calls the click listener even on a disabled button, so validation runs and
        // flags the empty phone as required and the missing photo.
        next.performClick();
        assertEquals(activity.getString(R.string.error_field_required), phone.getError().toString());
        assertEquals(activity.getString(R.string.msg_missing_profile_picture), ShadowToast.getTextOfLatestToast());
        phone.setText("abc");
        next.performClick();
        // A non-empty phone that fails to parse gets error_field_invalid instead of
        // error_field_required.
        assertEquals(activity.getString(R.string.error_field_invalid), phone.getError().toString());

        phone.setText("612345678");
        // With Spain chosen, 612345678 parses and the valid mark appears.
        assertEquals(View.VISIBLE, view(R.id.signup_phone_valid).getVisibility());
        // the photo: the read permission is asked, then the picker opens whatever the answer
        view(R.id.signup_photo_img).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // The permission is denied here, and the picker still opens.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        String photo = "content://com.example.gallery/photos/7";
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(photo)));
        // The image view's tag holds the picked uri as a string, and that string is what gets
        // saved as the avatar.
        assertEquals(photo, view(R.id.signup_photo_img).getTag());

        dob.setDate(DateTime.now().minusYears(5).toDate());
        next.performClick();
        // A five-year-old fails the age rule. The toast names 13, the minimum age remote config
        // returns in the edge test.
        assertEquals(activity.getString(R.string.dob_too_young, 13, activity.getString(R.string.app_name)), ShadowToast.getTextOfLatestToast());
        dob.setDate(DateTime.now().minusYears(30).toDate());
        // Thirty years passes the age rule, but gender and terms are still unset.
        assertFalse(next.isEnabled());

        female.setChecked(true);
        male.setChecked(true);
        // Checking male clears female, so only one gender is ever checked.
        assertFalse(female.isChecked());
        assertFalse(next.isEnabled());
        next.performClick();
        // With only the terms left, pressing next shows the agree_to_terms toast.
        assertEquals(activity.getString(R.string.agree_to_terms, activity.getString(R.string.app_name)), ShadowToast.getTextOfLatestToast());

        ((TextView) view(R.id.signup_terms_text)).performClick();
        // Clicking the terms text alone is enough to enable next.
        assertTrue(next.isEnabled());
        next.performClick();
        assertCompleted();
        UserData me = stored();
        assertNotNull(me.getLegal().getAgreedAt());
        assertEquals(photo, me.getMyself().getAvatar());
        // Spain is stored as ES, and the phone is saved as typed, without a country prefix.
        assertEquals("ES", me.getCountryCode());
        assertEquals("612345678", me.getValidatedPhone());
        // The dob is stored as text through DateUtil.DATE_FORMAT, and gender as the MALE constant.
        assertEquals(DateUtil.DATE_FORMAT.print(dob.getDate().getTime()), me.getDob());
        assertEquals("MALE", me.getGender());
    }

    @Test
    public void storedUserDataPrefillsTheForm() {
        ops(true, Op.NEEDS_SIGNUP_DOB, Op.NEEDS_SIGNUP_INFO, Op.NEEDS_SIGNUP_GENDER);
        // No user override, so the seeded data fills the form. City and terms stay on by default,
        // and the three flags add phone, photo, dob and gender.
        launch();
        assertEquals("France", ((EditText) view(R.id.signup_country_et)).getText().toString());
        assertEquals("Lyon", ((EditText) view(R.id.signup_city_et)).getText().toString());
        // The seeded phone shows with its +33 prefix.
        assertEquals("+33612345678", ((EditText) view(R.id.intl_phone_edit__phone)).getText().toString());
        assertEquals("1990-04-12", DateUtil.DATE_FORMAT.print(((LazyDatePicker) view(R.id.signup_birthdate_et)).getDate().getTime()));
        assertTrue(((CompoundButton) view(R.id.signup_female_rb)).isChecked());
        assertFalse(((CompoundButton) view(R.id.signup_male_rb)).isChecked());
        assertEquals("https://img.fenlafen.example/u-alice.png", view(R.id.signup_photo_img).getTag());
        // The terms box starts checked for a user with stored data, and with every field filled
        // next is enabled.
        assertTrue(((CompoundButton) view(R.id.signup_terms_cb)).isChecked());
        assertTrue(view(R.id.signup_next_btn).isEnabled());
    }
}
