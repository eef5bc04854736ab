/*
 * Robolectric tests of the main activity's navigation drawer, driven by what is written to the
 * in-memory Firebase database before and after the activity starts. setUp resets the database and
 * writes one user's permission flags, list definitions and drawer item definitions, then builds
 * MainActivity. Each test reads the drawer through appDrawer and drawer, flattens it to a
 * bracketed text with names, and clicks rows through the real RecyclerView. Writes made after
 * setup are expected to rebuild the drawer, header or lock mode, so each assertion follows its
 * write directly.
 */
package co.fenlafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import co.fenlafen.android.drawer.AppDrawer;
import co.fenlafen.android.service.Services;
import co.fenlafen.android.start.YourOrderActivity;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * This reference to the user's settings node is obtained when JUnit creates the test instance,
     * which happens before setUp runs; every setting write in the tests goes through it.
     */
    private final DatabaseReference settings = FirebaseDatabase.getInstance().getReference("userSettings/u-alice");
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // The database is shared across tests while each test gets a new instance, so clearing it
        // first keeps one test's writes out of the next.
        FirebaseDatabase.resetForTests();
        settings.child("roleOps").removeValue();
        // Analytics and devices are on and the supply market is off, so the first expected list
        // shows Analytics and Devices but no Market.
        settings.child("ops").setValue(Map.of("SEE_ANALYTICS", true, "SEE_SUPPLY_MARKET", false, "MANAGE_DEVICES", true));
        // The market list is gated by SEE_SUPPLY_MARKET, which is off, so the Market item whose
        // action points at that list is dropped.
        settings.child("listDefs").setValue(List.of(Map.of("id", "favorites", "name", "Favorites"),
                Map.of("id", "market", "op", "SEE_SUPPLY_MARKET")));
        // Each definition exercises one rule, as the first assertion of
        // itemsFollowUserDataAndSettings shows. Order 120 places Favorites among the defaults. The
        // separator at 96 yields one dash beside the owner one. Staff is denied to owners. Order
        // -1 leaves DEALS out. Help joins the Legal group after its defaults. Tail comes after
        // Sign out. The blank trailing entry leaves no dash at the end.
        settings.child("drawerItemDefs").setValue(Arrays.asList(
                Map.of("id", "favorites", "label", "Favorites", "action", "list:favorites", "order", 120),
                Map.of("id", "sep", "label", "--", "order", 96),          // next to the owner separator at 95
                Map.of("id", "staff", "label", "Staff", "order", 140,
                        "visibilityInfos", List.of(Map.of("role", "OWNER", "allow", false))),
                Map.of("id", "DEALS", "order", -1),
                Map.of("id", "market", "label", "Market", "action", "list:market", "order", 150), // its list's op is off
                Map.of("id", "help", "label", "Help", "action", "https://help.example", "parentId", "LEGAL", "order", 2040),
                Map.of("id", "tail", "label", "Tail"),                    // no order: after the defaults
                Map.of("id", "end")));                                    // blank label: a trailing separator
        // setup() runs the activity through create, start and resume, so the drawer is built
        // before any test reads it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private Drawer drawer() {
        return appDrawer().getDrawer();
    }

    private AppDrawer appDrawer() {
        return controller.get().appDrawer;
    }

    /**
     * Flattens the drawer's top-level items into one comparable text, including the children of
     * groups.
     */
    private String items() {
        return names(drawer().getDrawerItems());
    }

    /**
     * Items that are not Nameable, such as separators, appear as a dash; names are resolved
     * against the activity so resource-based names become text.
     */
    private String name(IDrawerItem item) {
        return !(item instanceof Nameable) ? "-" : ((Nameable<?>) item).getName().getText(controller.get());
    }

    /**
     * An item with sub-items is written as its name directly followed by the recursive text of its
     * children; an item with none or null is just its name. For example Legal with two children
     * gives Legal[Terms of service, Privacy policy].
     */
    private String names(List<IDrawerItem> items) {
        List<String> names = new ArrayList<>();
        for (IDrawerItem item : items) {
            names.add(item.getSubItems() == null || item.getSubItems().isEmpty() ? name(item) : name(item) + names(item.getSubItems()));
        }
        return names.toString();
    }

    /** A real click on the item's row */
    private void click(String name) {
        // Adapter positions are scanned rather than the item list, because an expanded group's
        // children occupy positions of their own.
        for (int i = 0; i < drawer().getAdapter().getItemCount(); i++) { // expanded children included
            if (name.equals(name(drawer().getAdapter().getItem(i)))) {
                RecyclerView list = drawer().getRecyclerView();
                // Measuring and laying out at a fixed 600 by 5000 pixels gives view holders to the
                // rows that fit; without layout, findViewHolderForAdapterPosition would return
                // null.
                list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 600, 5000);
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        // A missing name fails with the current flattened list, which shows what the drawer held.
        throw new AssertionError(name + " not in " + items());
    }

    @Test
    public void itemsFollowUserDataAndSettings() {
        // The complete drawer for an owner with the settings above; Groups and the first dash
        // depend on owner status, as the test's last step shows.
        assertEquals("[Groups, -, Leaderboard, Favorites, Wallet[My account, Payment, Order history, Send invites, "
                + "Add a referral code], Applicants, Analytics, -, Devices, Contact us, Settings, "
                + "Legal[Terms of service, Privacy policy, Open source licences, Help], Sign out, Tail]", items());

        // changes rebuild the drawer: influencers added; every wallet child forbidden drops the wallet
        FirebaseDatabase.getInstance().getReference("users/u-alice/influencers").setValue(Map.of("id", "i1", "name", "Ivy"));
        // With these four ops off, Wallet is expected to keep no allowed child, so Applicants
        // directly follows Favorites.
        settings.child("ops").updateChildren(Map.of("SEE_ACCOUNT", false, "PAYMENT", false, "SEE_MARKET", false,
                "SEND_INVITES", false));
        // Influencers appears right after Groups once the user record holds an influencer entry.
        assertTrue(items(), items().startsWith("[Groups, Influencers, -, Leaderboard, Favorites, Applicants,"));

        // not an owner: no groups, influencers or owner separator
        FirebaseDatabase.getInstance().getReference("users/u-alice/owner").removeValue();
        // Removing the owner field drops the owner-only entries, so Leaderboard becomes the first
        // item.
        assertTrue(items(), items().startsWith("[Leaderboard, Favorites, Applicants,"));
    }

    @Test
    public void profilesAndItemsNavigate() {
        // The header holds the user's own profile and a company profile, the company second;
        // companyVisibility hides it again further down.
        assertEquals(2, appDrawer().getHeader().getProfiles().size());
        assertEquals("Acme Bakery", appDrawer().getHeader().getProfiles().get(1).getName().getText());

        View header = appDrawer().getHeader().getView();
        // Both header views lead to destinations the app answers with a not-available toast naming
        // the profile.
        header.findViewById(R.id.material_drawer_account_header_current).performClick();
        assertEquals("My profile is not available in this app yet", ShadowToast.getTextOfLatestToast());
        header.findViewById(R.id.material_drawer_account_header_small_first).performClick();
        assertEquals("Acme Bakery is not available in this app yet", ShadowToast.getTextOfLatestToast());

        // Items route differently: Leaderboard only toasts, Favorites opens its list in place and
        // sets the title, Order history starts YourOrderActivity, and Privacy policy starts an
        // intent carrying a web address.
        click("Leaderboard");
        assertEquals("Leaderboard is not available in this app yet", ShadowToast.getTextOfLatestToast());
        click("Favorites");
        assertEquals("Favorites", controller.get().getTitle().toString());
        // Wallet and Legal are groups: clicking them expands their children into adapter rows,
        // which click can then find.
        click("Wallet");
        click("Order history");
        assertEquals(YourOrderActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        click("Legal");
        click("Privacy policy");
        assertEquals("https://fenlafen.co/privacy", shadowOf(controller.get()).getNextStartedActivity().getDataString());

        // my stored avatar replaces the sign-in photo
        Services.get().getUserService().updateMyPicture("https://img.example/new.png");
        // The header picks up the picture written through the user service without recreating the
        // activity.
        assertEquals("https://img.example/new.png", String.valueOf(appDrawer().getHeader().getActiveProfile().getIcon().getUri()));

        // A HIDDEN company visibility removes the company profile, leaving only the user's own.
        settings.child("companyVisibility").setValue("HIDDEN");
        assertEquals(1, appDrawer().getHeader().getProfiles().size());

        // Sign out clears the current user and finishes the activity.
        click("Sign out");
        assertNull(Services.get().getCurrentUser());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void navModeOtherThanDrawerLocksIt() {
        // Locking follows navMode both ways: TABS locks the slider closed and removes the
        // toolbar's navigation icon, and DRAWER restores both.
        DrawerLayout layout = drawer().getDrawerLayout();
        Toolbar toolbar = controller.get().findViewById(R.id.main_toolbar);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, layout.getDrawerLockMode(drawer().getSlider()));
        assertTrue(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
        settings.child("navMode").setValue("TABS");
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout.getDrawerLockMode(drawer().getSlider()));
        assertNull(toolbar.getNavigationIcon());
        settings.child("navMode").setValue("DRAWER");
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, layout.getDrawerLockMode(drawer().getSlider()));
        assertTrue(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
    }

    @Test
    public void stateIsSavedAndRestoredAndBackClosesTheDrawer() {
        // Opening without animation makes the drawer open at once, so the first back press has an
        // open drawer to close.
        drawer().getDrawerLayout().openDrawer(drawer().getSlider(), false);
        click("Legal");
        // The flattened text and the adapter count, which includes Legal's expanded children, are
        // kept for comparison after restore.
        String expanded = items();
        int count = drawer().getAdapter().getItemCount();

        // With the drawer open, back only closes it and the activity keeps running.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());

        Bundle state = new Bundle();
        // Saving state, destroying, then building a new activity from the Bundle mimics
        // recreation. The expanded group, item count and profiles must come back, but the drawer
        // comes back closed, so the next back finishes.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        assertEquals(expanded, items());
        assertEquals(count, drawer().getAdapter().getItemCount());
        assertEquals(2, appDrawer().getHeader().getProfiles().size());
        assertFalse(appDrawer().isDrawerOpen());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
