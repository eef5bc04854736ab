/*
 * Checks how UserService reads the signed-in user's data and settings, saves agreement and profile
 * fields and reads them back. It also checks how OpManager decides whether an operation is
 * allowed. Each test resets the database, restarts the servers and takes the user service from the
 * Services singleton. After a write or removal, the very next read already shows the new state,
 * with no waiting; the tests depend on that.
 */
package co.fenlafen.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import co.fenlafen.android.model.BaseSettings;
import co.fenlafen.android.model.Op;
import co.fenlafen.android.model.User;
import co.fenlafen.android.model.UserData;
import co.fenlafen.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
    private UserService users;

    @Before
    public void setUp() {
        FirebaseDatabase.resetForTests();
        Servers.start();
        users = Services.get().getUserService();
    }

    @Test
    public void signedInUsersDataAndSettingsLoad() {
        // Returns the stored user data, or null once the user node is gone, as shown further down.
        UserData me = users.getMyUserDataOpt();
        assertEquals("Acme Bakery", me.getCompany().getName());
        assertEquals("Lyon", me.getCity());
        assertEquals("EUR", users.getSettings().getMyCurrency().toString());
        assertEquals(Integer.valueOf(2000), users.getSettings().getMaxMoneyAmount());
        assertEquals("c-acme", users.getMyOwner().getId());
        // isMe is true for the signed-in user and false for another id; for null it returns false
        // rather than throwing.
        assertTrue(users.isMe(users.getMyUser()));
        assertFalse(users.isMe(new User("u-bob", "Bob", null)));
        assertFalse(users.isMe(null));

        // a user with no stored data or settings: defaults, and the Auth profile as "me"
        FirebaseDatabase.getInstance().getReference("users/u-alice").removeValue();
        FirebaseDatabase.getInstance().getReference("userSettings/u-alice").removeValue();
        assertNull(users.getMyUserDataOpt());
        assertEquals("USD", users.getSettings().getMyCurrency().toString());
        assertEquals("Alice Martin", users.getMyOwner().getName());
    }

    @Test
    public void agreementAndBasicInfoAreStoredAndReadBack() throws Exception {
        // The arguments are a terms version and an agreement time in epoch milliseconds.
        users.acceptAgreement("v2", 1_710_000_000_000L);
        // By position, saveBasicInfo takes dob, country code, city, two unused here, validated
        // phone and gender, as the read-back asserts show.
        users.saveBasicInfo("2001-02-03", "ES", "Madrid", null, null, "+34600000000", "FEMALE");
        // the GeoIP path gives only country and city: the rest stays
        users.saveBasicInfo(null, "PT", "Porto", null, null, null, null);
        // The picture is stored as the avatar of getMyself, whose id is the signed-in uid.
        users.updateMyPicture("https://img.example/new.png");

        UserData me = users.getMyUserDataOpt();
        assertEquals(Long.valueOf(1_710_000_000_000L), me.getLegal().getAgreedAt());
        assertEquals("v2", me.getLegal().getTermsVersion());
        assertEquals("2001-02-03", me.getDob());
        assertEquals("PT", me.getCountryCode());
        assertEquals("Porto", me.getCity());
        assertEquals("+34600000000", me.getValidatedPhone());
        assertEquals("FEMALE", me.getGender());
        assertEquals("https://img.example/new.png", me.getMyself().getAvatar());
        assertEquals("u-alice", me.getMyself().getId());

        // Both calls pass a null version; the second also gives a time 3,600,000 ms, one hour,
        // ahead of now. Each must raise ValidationException.
        assertThrows(BaseService.ValidationException.class, () -> users.acceptAgreement(null, null));
        assertThrows(BaseService.ValidationException.class,
                () -> users.acceptAgreement(null, System.currentTimeMillis() + 3_600_000));
    }

    @Test
    public void opsFollowRoleThenSettingsThenDefault() {
        // OWNER: roleOps OWNER decides, then ops, then the op's default
        assertTrue(OpManager.isAllowed(Op.MANAGE_DEVICES));
        assertTrue(OpManager.isAllowed(Op.SEE_ANALYTICS));
        assertFalse(OpManager.isAllowed(Op.SEE_SUPPLY_MARKET));
        assertTrue(OpManager.isAllowed(Op.SEE_DEALS));
        assertFalse(OpManager.isAllowed(Op.NEEDS_SIGNUP_DOB));

        // anyone has no role and allows, while members is limited to MEMBER and denies.
        BaseSettings.ItemDefVisibilityInfo anyone = info(null, true), members = info("MEMBER", false);
        // The signed-in user is OWNER, so only the role-less entry matches and the answer is true.
        assertTrue(OpManager.isAllowedByRole(Arrays.asList(members, anyone), BaseSettings.ItemDefVisibilityInfo::isAllow, false));
        // With no entry matching OWNER, the answer is false, which equals the given default.
        assertFalse(OpManager.isAllowedByRole(Arrays.asList(members), BaseSettings.ItemDefVisibilityInfo::isAllow, false));
        // A null list gives back the default, here true.
        assertTrue(OpManager.isAllowedByRole(null, BaseSettings.ItemDefVisibilityInfo::isAllow, true));

        // The new role applies to the next check with no reload, taking away analytics and device
        // management that OWNER had.
        FirebaseDatabase.getInstance().getReference("users/u-alice/role").setValue("MEMBER");
        assertFalse(OpManager.isAllowed(Op.SEE_ANALYTICS));
        assertFalse(OpManager.isAllowed(Op.MANAGE_DEVICES));
        // As MEMBER both entries match, and the result is the MEMBER entry's deny even though
        // anyone comes first.
        assertFalse(OpManager.isAllowedByRole(Arrays.asList(anyone, members), BaseSettings.ItemDefVisibilityInfo::isAllow, true));
    }

    private static BaseSettings.ItemDefVisibilityInfo info(String role, boolean allow) {
        BaseSettings.ItemDefVisibilityInfo info = new BaseSettings.ItemDefVisibilityInfo();
        info.setRole(role);
        info.setAllow(allow);
        return info;
    }
}
