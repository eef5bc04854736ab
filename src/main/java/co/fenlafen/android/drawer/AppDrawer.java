/*
 * Builds and maintains the navigation drawer and its account header for an AppCompatActivity on
 * top of the MaterialDrawer library. create builds a header holding the signed-in user's profile,
 * then a drawer whose items come from ItemsDef. ItemsDef gathers built-in entries with fixed
 * orders, merges custom definitions from settings, resolves list definitions, sorts by effective
 * order, drops hidden items and redundant separators, and groups children under expandable
 * parents. The returned AppDrawer keeps the activity, header and drawer; rebuild re-runs that item
 * pipeline and re-syncs the optional company profile and the lock mode derived from the nav mode
 * setting. ItemsDef.build must run before getDrawerItems, because only prepareStructure fills the
 * map that getDrawerItems reads.
 */
package co.fenlafen.android.drawer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import co.fenlafen.android.R;
import co.fenlafen.android.model.BaseSettings;
import co.fenlafen.android.model.Lists;
import co.fenlafen.android.model.Op;
import co.fenlafen.android.model.Settings;
import co.fenlafen.android.model.User;
import co.fenlafen.android.model.UserData;
import co.fenlafen.android.service.OpManager;
import co.fenlafen.android.service.Services;
import co.fenlafen.android.ui.ListManager;
import co.fenlafen.android.util.IconsUtils;
import co.fenlafen.android.util.ViewUtils;

import com.google.firebase.auth.FirebaseUser;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.itemanimators.AlphaCrossFadeAnimator;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem;
import com.mikepenz.materialdrawer.model.BaseDescribeableDrawerItem;
import com.mikepenz.materialdrawer.model.BaseDrawerItem;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class AppDrawer {

    /**
     * Header identifier of the company profile; decorateProfile inserts it at index 1 and removes
     * it by this identifier.
     */
    private static final long COMPANY_PROFILE_IDENTIFIER = 101;

    /**
     * Header identifier of the signed-in user's own profile, created first in create.
     */
    public static final long USER_PROFILE_IDENTIFIER = 100;

    private final AppCompatActivity activity;

    /**
     * Last applied navigation mode; it starts null, so the first refreshNavModeState call applies
     * any non-null mode from settings.
     */
    private BaseSettings.NavModeInfo.NavMode navMode;

    private final Drawer drawer;

    private final AccountHeader header;

    /**
     * Only stores the parts; create builds the header and drawer and then calls decorateProfile.
     */
    public AppDrawer(AppCompatActivity activity, AccountHeader header, Drawer drawer) {
        this.activity = activity;
        this.header = header;
        this.drawer = drawer;
    }

    /**
     * Order matters here: the header is built first because the drawer takes it, and the
     * reputation view and profile decoration run only after both exist. On a fresh start (null
     * bundle) it selects identifier 21 without firing the click listener and activates the user
     * profile; otherwise withSavedInstance restores both.
     */
    public static AppDrawer create(AppCompatActivity activity, Toolbar toolbar,
                                   final FirebaseUser me, Bundle savedInstanceState,
                                   final OnDrawerNavigation drawerNavigation) {
        final IProfile myUserProfile =
                new ProfileDrawerItem().withName(me.getDisplayName())
                        .withEmail(me.getEmail())
                        .withIcon(IconsUtils.getUserAvatar(activity, me))
                        .withIdentifier(USER_PROFILE_IDENTIFIER);

        AccountHeaderBuilder headerBuilder = new AccountHeaderBuilder().withActivity(activity)
                .withAccountHeader(R.layout.account_header_layout)
                .withTranslucentStatusBar(true)
                .withTextColorRes(R.color.color_white)
                .addProfiles(myUserProfile)
                .withDividerBelowHeader(true)
                .withAlternativeProfileHeaderSwitching(false)
                .withSelectionListEnabledForSingleProfile(false)
                .withSelectionListEnabled(false)
                .withThreeSmallProfileImages(false)
                .withSavedInstance(savedInstanceState)
                .withOnAccountHeaderProfileImageListener(new AccountHeader.OnAccountHeaderProfileImageListener() {
                    // Clicking the active (user) profile image opens the user's profile, any other
                    // image opens the company profile; returning true for a non-active profile
                    // consumes the click so the header keeps the user profile active.
                    @Override
                    public boolean onProfileImageClick(View view, IProfile profile, boolean current) {
                        if (current) {
                            drawerNavigation.onMyProfileSelected();
                        } else {
                            drawerNavigation.onCompanyProfileSelected();
                        }

                        return !current;
                    }

                    // Long clicks behave exactly like clicks, including the returned consume flag.
                    @Override
                    public boolean onProfileImageLongClick(View view, IProfile profile, boolean current) {
                        if (current) {
                            drawerNavigation.onMyProfileSelected();
                        } else {
                            drawerNavigation.onCompanyProfileSelected();
                        }

                        return !current;
                    }
                })
                .withOnAccountHeaderSelectionViewClickListener((view, profile) -> true)
                .withOnAccountHeaderListener((view, profile, current) -> true);

        // A null or empty URL from the look-and-feel definition falls back to the bundled default
        // background.
        final String drawerHeaderBkgndUrl = IconsUtils.getLookAndFeelDef(activity).getDrawerHeaderBkgndUrl();
        if (TextUtils.isEmpty(drawerHeaderBkgndUrl)) {
            headerBuilder.withHeaderBackground(IconsUtils.getDefaultDrawerHeaderBkgnd(activity));
        } else {
            headerBuilder.withHeaderBackground(new ImageHolder(drawerHeaderBkgndUrl));
        }

        final AccountHeader header = headerBuilder.build();
        // Overlays the color_black_20op color filter on the header background image, underneath
        // the white profile text.
        header.getHeaderBackgroundView().setColorFilter(ContextCompat.getColor(activity, R.color.color_black_20op));

        // May be null; getDrawerItems and decorateProfile both accept null, giving a drawer
        // without the owner section and without a company profile.
        final UserData myUserData = Services.get().getUserService().getMyUserDataOpt();

        // Identifiers are not unique in this drawer: every custom item uses DrawerItem.CUSTOM.id
        // (-1).
        Drawer drawer = new DrawerBuilder().withActivity(activity)
                .withToolbar(toolbar)
                .withHasStableIds(false)
                .withTranslucentStatusBar(true)
                .withItemAnimator(new AlphaCrossFadeAnimator())
                .withAccountHeader(header)
                .addDrawerItems(getDrawerItems(activity, myUserData))
                .withOnDrawerItemClickListener(new DrawerNavigationListener(drawerNavigation))
                .withSavedInstance(savedInstanceState)
                .withShowDrawerOnFirstLaunch(false)
                .withFooter(R.layout.drawer_footer_view)
                .withFooterDivider(false)
                .build();

        ViewUtils.setDrawerHeaderReputation(header.getView(), myUserData);

        if (savedInstanceState == null) {
            drawer.setSelection(21L, false);
            header.setActiveProfile(myUserProfile);
        }

        final AppDrawer drawerFacade = new AppDrawer(activity, header, drawer);
        drawerFacade.decorateProfile(myUserData != null ? myUserData.getCompany() : null);

        return drawerFacade;
    }

    /**
     * Shows the company as a second header profile unless there is none or settings mark company
     * visibility HIDDEN, in which case any existing company profile is removed.
     */
    private void decorateProfile(User company) {
        if (company != null) {
            final Settings settings = Services.get().getUserService().getSettings();
            if (settings.getCompanyVisibilityAsEnum() == BaseSettings.CompanyVisibility.HIDDEN) {
                company = null;
            }
        }

        if (company != null) {
            // Adds only while the header holds just the user profile, so repeated rebuild calls
            // never insert the company twice.
            if (header.getProfiles().size() == 1) {
                header.addProfile(
                        new ProfileDrawerItem().withName(company.getName())
                                .withIcon(IconsUtils.getUserAvatar(getActivity(), company))
                                .withIdentifier(COMPANY_PROFILE_IDENTIFIER),
                        1);
            }
        } else {
            header.removeProfileByIdentifier(COMPANY_PROFILE_IDENTIFIER);
        }
    }

    /**
     * Builds a fresh ItemsDef from the current settings on each call, so the result reflects
     * settings at call time.
     */
    public static IDrawerItem<?, ?>[] getDrawerItems(Context context, UserData me) {
        final Settings settings = Services.get().getUserService().getSettings();

        final ItemsDef itemsDef = new ItemsDef(me, settings);
        itemsDef.build(context);

        return itemsDef.getDrawerItems(context);
    }

    /**
     * Loads an icon given as a URI through DrawerImageLoader into the bound row; it does nothing
     * when the holder has no URI or the row has no icon view.
     */
    private static void handleUri(View view, ImageHolder imageHolder) {
        if (imageHolder != null && imageHolder.getUri() != null) {
            // Load the icon from the image URI
            ImageView iconView = view.findViewById(R.id.material_drawer_icon);
            if (iconView == null) {
                return;
            }

            iconView.setVisibility(View.VISIBLE);

            // Cancels any load still pending on this view first, so a recycled row does not end up
            // showing the image requested for a previous item.
            DrawerImageLoader.getInstance().cancelImage(iconView);
            DrawerImageLoader.getInstance().setImage(iconView, imageHolder.getUri(), null);
        }
    }

    /**
     * Acts only when the mode setting changed since the last call: DRAWER unlocks the drawer and
     * shows the toolbar home button, any other mode locks it closed and hides that button.
     */
    private void refreshNavModeState() {
        final BaseSettings.NavModeInfo.NavMode currentNavMode =
                Services.get().getUserService().getSettings().getNavModeAsEnum();
        if (this.navMode != currentNavMode) {
            this.navMode = currentNavMode;
            final boolean drawerMode = this.navMode == BaseSettings.NavModeInfo.NavMode.DRAWER;
            setDrawerLockMode(drawerMode ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(drawerMode);
            }
        }
    }

    public void closeDrawer() {
        this.drawer.closeDrawer();
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public Drawer getDrawer() {
        return drawer;
    }

    public AccountHeader getHeader() {
        return header;
    }

    public BaseSettings.NavModeInfo.NavMode getNavMode() {
        return navMode;
    }

    public boolean isDrawerOpen() {
        return drawer.isDrawerOpen();
    }

    /**
     * Replaces the icon of whichever profile is currently active and pushes the change to the
     * header.
     */
    public void refreshProfileIcon(FirebaseUser me) {
        IProfile activeProfile = header.getActiveProfile();
        activeProfile.withIcon(IconsUtils.getUserAvatar(activity, me));
        header.updateProfile(activeProfile);
    }

    /**
     * Re-reads settings and user data, then rebuilds the items from scratch and re-syncs the
     * company profile; the drawer removes all items first, so nothing from the previous build
     * survives.
     */
    public void rebuild() {
        refreshNavModeState();

        final UserData me = Services.get().getUserService().getMyUserDataOpt();

        this.drawer.removeAllItems();
        this.drawer.addItems(getDrawerItems(activity, me));

        decorateProfile(me != null ? me.getCompany() : null);
    }

    /**
     * Header state is written before drawer state into the same bundle; callers should keep the
     * returned bundle.
     */
    public Bundle saveInstanceState(Bundle outState) {
        outState = header.saveInstanceState(outState);
        outState = drawer.saveInstanceState(outState);

        return outState;
    }

    public void setDrawerLockMode(int lockMode) {
        drawer.getDrawerLayout().setDrawerLockMode(lockMode);
    }

    /**
     * Optional per-entry rule that isVisible checks before all others.
     */
    interface ItemVisibility {

        boolean isVisible();
    }

    /**
     * Built-in drawer entries. The first argument is a string resource id used both as the label
     * and as the drawer identifier, which lets valueOf(int) map a clicked identifier back to its
     * entry; a parent places the entry inside an expandable entry, and an op gates it through
     * OpManager.
     */
    public enum DrawerItem {

        GROUPS(R.string.drawer_item_groups, GoogleMaterial.Icon.gmd_group, Op.SEE_GROUPS),
        INFLUENCERS(R.string.drawer_item_influencers, GoogleMaterial.Icon.gmd_people),
        APPLICANTS(R.string.drawer_item_applicants, GoogleMaterial.Icon.gmd_group_work, Op.SEE_RESPONSES),
        LEADERBOARD(R.string.drawer_item_leaderboard, GoogleMaterial.Icon.gmd_insert_chart, Op.SEE_LEADERBOARD),
        /**
         * Expandable group: prepareStructure collects every entry whose parent is WALLET under it
         * and drops it when none remain visible.
         */
        WALLET(R.string.drawer_item_wallet, GoogleMaterial.Icon.gmd_account_balance_wallet, true),
        MY_ACCOUNT(R.string.drawer_item_my_account, GoogleMaterial.Icon.gmd_monetization_on, WALLET, Op.SEE_ACCOUNT),
        PAYMENT(R.string.drawer_item_payment, GoogleMaterial.Icon.gmd_credit_card, WALLET, Op.PAYMENT),
        ORDER_HISTORY(R.string.drawer_item_order_history, GoogleMaterial.Icon.gmd_history, WALLET, Op.SEE_MARKET),
        ANALYTICS(R.string.drawer_item_analytics, GoogleMaterial.Icon.gmd_show_chart, Op.SEE_ANALYTICS),
        SEARCH(R.string.lbl_search, GoogleMaterial.Icon.gmd_search, Op.SEARCH),
        SETTINGS(R.string.drawer_item_settings, GoogleMaterial.Icon.gmd_settings, Op.SETTINGS),
        MY_PROFILE(R.string.drawer_item_my_profile, GoogleMaterial.Icon.gmd_person),
        GLOBAL_MARKETPLACE(R.string.drawer_item_global_marketplace, GoogleMaterial.Icon.gmd_shop, Op.SEE_SUPPLY_MARKET),
        DEALS(R.string.drawer_item_deals, GoogleMaterial.Icon.gmd_loyalty, Op.SEE_DEALS),
        DEVICES(R.string.lbl_devices, GoogleMaterial.Icon.gmd_devices, Op.MANAGE_DEVICES),
        RECEIVED_ORDERS(R.string.drawer_item_received_orders, GoogleMaterial.Icon.gmd_move_to_inbox, Op.SEE_RECV_ORDERS),
        INVITE(R.string.drawer_item_send_invites, GoogleMaterial.Icon.gmd_share, WALLET, Op.SEND_INVITES),
        INVITE_AND_EARN(R.string.drawer_item_invite_and_earn, GoogleMaterial.Icon.gmd_share, WALLET, Op.SEND_INVITES),
        INVITE_CONTACTS(R.string.drawer_item_invite_contacts, GoogleMaterial.Icon.gmd_share, WALLET, Op.SEND_INVITES),
        REFERRAL_CODE(R.string.drawer_item_add_refcode, GoogleMaterial.Icon.gmd_card_giftcard, WALLET, Op.SEND_INVITES),
        FIND_FRIENDS(R.string.drawer_item_find_friends, GoogleMaterial.Icon.gmd_share),
        FACEBOOK_LIKE(R.string.drawer_item_like_us, FontAwesome.Icon.faw_thumbs_up),
        TWITTER_FOLLOW(R.string.drawer_item_follow_us, FontAwesome.Icon.faw_twitter),
        FEEDBACK(R.string.drawer_item_contact, GoogleMaterial.Icon.gmd_feedback,
                new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
        /**
         * Expandable group whose children are TERMS, PRIVACY and LICENCES.
         */
        LEGAL(R.string.drawer_item_legal, GoogleMaterial.Icon.gmd_folder, true),
        TERMS(R.string.drawer_item_terms, GoogleMaterial.Icon.gmd_done, LEGAL),
        PRIVACY(R.string.drawer_item_privacy, GoogleMaterial.Icon.gmd_done, LEGAL),
        LICENCES(R.string.drawer_item_open_source, GoogleMaterial.Icon.gmd_done, LEGAL, Op.SEE_LICENCES),
        SIGN_OUT(R.string.drawer_item_sign_out, GoogleMaterial.Icon.gmd_person_outline),
        /**
         * Rendered as a DividerDrawerItem; the placeholder label is never shown.
         */
        SEPARATOR(R.string.placeholder, null),
        /**
         * Marker for settings-defined items: identifier -1, no label or icon; its text, icon and
         * action come from the attached DrawerItemDef.
         */
        CUSTOM(-1, 0, null, null, null, null, null, false);

        /**
         * Linear scan over all constants by identifier; any unknown identifier, and -1 itself,
         * yields CUSTOM.
         */
        public static DrawerItem valueOf(int id) {
            for (DrawerItem value : DrawerItem.values()) {
                if (value.id == id) {
                    return value;
                }
            }

            return CUSTOM;
        }

        /**
         * Also the drawer identifier set by decorate.
         */
        public final int id;

        public final int label;

        public final IIcon icon;

        public final BadgeStyle badgeStyle;

        public final DrawerItem parent;

        public final Op op;

        public final ItemVisibility visibility;

        private final boolean isExpandable;

        /**
         * Full constructor with a separate label; only CUSTOM uses it.
         */
        DrawerItem(int id, int label, IIcon icon, BadgeStyle badgeStyle, DrawerItem parent, Op op,
                   ItemVisibility visibility, boolean isExpandable) {
            this.id = id;
            this.label = label;
            this.icon = icon;
            this.badgeStyle = badgeStyle;
            this.parent = parent;
            this.op = op;
            this.visibility = visibility;
            this.isExpandable = isExpandable;
        }

        /**
         * The shorthand constructors below all end in the seven-argument form, which makes the
         * label equal to the id.
         */
        DrawerItem(int id, IIcon icon) {
            this(id, icon, null, null, null, null, false);
        }

        DrawerItem(int id, IIcon icon, DrawerItem parent) {
            this(id, icon, parent, null);
        }

        DrawerItem(int id, IIcon icon, DrawerItem parent, Op op) {
            this(id, icon, null, parent, op, null, false);
        }

        DrawerItem(int id, IIcon icon, Op op) {
            this(id, icon, null, null, op, null, false);
        }

        DrawerItem(int id, IIcon icon, BadgeStyle badgeStyle) {
            this(id, icon, badgeStyle, null, null, null, false);
        }

        DrawerItem(int id, IIcon icon, boolean isExpandable) {
            this(id, icon, null, null, null, null, isExpandable);
        }

        /**
         * Sets label to id, so one resource id serves as both text and identifier.
         */
        DrawerItem(int id, IIcon icon, BadgeStyle badgeStyle, DrawerItem parent, Op op, ItemVisibility visibility,
                   boolean isExpandable) {
            this.id = id;
            this.label = id;
            this.icon = icon;
            this.parent = parent;
            this.badgeStyle = badgeStyle;
            this.op = op;
            this.visibility = visibility;
            this.isExpandable = isExpandable;
        }

        /**
         * Applies label, icon, identifier and optional badge to a library item; the badge is
         * skipped on items that cannot show one, and the item is made non-selectable.
         */
        public void decorate(BaseDrawerItem<?, ?> item) {
            item.withName(label);
            item.withIcon(icon);
            item.withIdentifier(id);
            if (badgeStyle != null) {
                if (item instanceof AbstractBadgeableDrawerItem) {
                    ((AbstractBadgeableDrawerItem<?>)item).withBadgeStyle(badgeStyle);
                }
            }
            item.withSelectable(false);
        }
    }

    /**
     * One candidate drawer row: a built-in entry (or CUSTOM), an optional settings override, a
     * default order and the list definition resolved from its action.
     */
    public static class ItemDef {

        @NonNull
        private final DrawerItem item;

        /**
         * Null for built-ins without a settings entry of the same id and for separators; it must
         * be non-null when item is CUSTOM, because getEffectiveId, getEffectiveParentId,
         * isSeparator and asDrawerItem dereference it in that case.
         */
        private final BaseSettings.DrawerItemDef custom;

        /**
         * Default order; a non-null order in custom overrides it.
         */
        private final double order;

        /**
         * Filled in by ItemsDef.resolveItems; null means visibility does not depend on a list.
         */
        private Lists.ListDef listDef;

        public ItemDef(@NonNull DrawerItem item, BaseSettings.DrawerItemDef custom, double order) {
            this.item = Objects.requireNonNull(item, "item is marked non-null but is null");
            this.custom = custom;
            this.order = order;
        }

        /**
         * Builds an expandable row when there are sub-items, otherwise a primary row, then fills
         * it from the settings entry (CUSTOM) or the built-in enum; sub-items are built at level 2
         * with null children, so nesting stops at one level.
         */
        public IDrawerItem<?, ?> asDrawerItem(Context context, @Nullable List<ItemDef> subItems, int level) {
            BaseDescribeableDrawerItem<?, ?> drawerItem;
            if (subItems != null && !subItems.isEmpty()) {
                drawerItem = new CustomUrlExpandableDrawerItem();
            } else {
                drawerItem = new CustomUrlPrimaryDrawerItem();
            }

            // Set the common properties on the drawer item
            drawerItem.withLevel(level);
            // Applied before decoration so both built-in and custom rows share the same text
            // color.
            drawerItem.withTextColorRes(R.color.material_drawer_secondary_text);

            if (item == DrawerItem.CUSTOM) {
                drawerItem.withName(custom.getLabel());
                drawerItem.withSelectable(false);
                drawerItem.withIdentifier(DrawerItem.CUSTOM.id);
                // The action string rides in the tag, where the click listener can read it since
                // all custom rows share identifier -1.
                drawerItem.withTag(custom.getAction());

                if (custom.getIcon() != null) {
                    try {
                        // An icon string with a colon is treated as an image URI (loaded later by
                        // handleUri), anything else as an Iconics icon name drawn at 18dp.
                        if (custom.getIcon().contains(":")) {
                            drawerItem.withIcon(new ImageHolder(custom.getIcon()));
                        } else {
                            drawerItem.withIcon(new IconicsDrawable(context).icon(custom.getIcon()).sizeDp(18));
                        }

                        drawerItem.withIconTintingEnabled(true);
                    } catch (Exception e) {
                        Timber.w(e, "Failed to load icon %s for custom drawer item %s", custom.getIcon(),
                                custom.getId());
                    }
                }
            } else {
                item.decorate(drawerItem);
            }

            if (subItems != null && !subItems.isEmpty()) {
                for (ItemDef subItem : subItems) {
                    drawerItem.withSubItems(subItem.asDrawerItem(context, null, 2));
                }
            }

            return drawerItem;
        }

        /**
         * equals and hashCode cover order, item, custom and the mutable listDef; because ItemDef
         * is a key of ItemsDef.itemsMap, listDef must not change after prepareStructure has
         * inserted it.
         */
        protected boolean canEqual(final Object other) {
            return other instanceof ItemDef;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ItemDef)) return false;
            final ItemDef other = (ItemDef)o;
            if (!other.canEqual(this)) return false;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching
            // the doubleToLongBits hash below.
            if (Double.compare(this.getOrder(), other.getOrder()) != 0) return false;
            final Object this$item = this.getItem();
            final Object other$item = other.getItem();
            if (this$item == null ? other$item != null : !this$item.equals(other$item)) return false;
            final Object this$custom = this.getCustom();
            final Object other$custom = other.getCustom();
            if (this$custom == null ? other$custom != null : !this$custom.equals(other$custom)) return false;
            final Object this$listDef = this.getListDef();
            final Object other$listDef = other.getListDef();
            if (this$listDef == null ? other$listDef != null : !this$listDef.equals(other$listDef)) return false;
            return true;
        }

        public BaseSettings.DrawerItemDef getCustom() {
            return this.custom;
        }

        /**
         * Only settings entries carry an action; built-ins without an override have none.
         */
        public String getEffectiveAction() {
            return custom != null ? custom.getAction() : null;
        }

        /**
         * Built-ins are identified by enum name, e.g. WALLET is "WALLET"; a settings entry with
         * that id becomes its override via getCustomItem.
         */
        public String getEffectiveId() {
            return item == DrawerItem.CUSTOM ? custom.getId() : item.name();
        }

        /**
         * A settings op string wins when Op.asEnum yields a value; otherwise the built-in op,
         * which may be null, is used.
         */
        public Op getEffectiveOp() {
            if (custom != null && custom.getOp() != null) {
                final Op op = Op.asEnum(custom.getOp());
                if (op != null) {
                    return op;
                }
            }

            return this.item.op;
        }

        /**
         * Example: LEGAL has default order 20000, but a settings entry with id "LEGAL" and order 5
         * moves it to 5.
         */
        public double getEffectiveOrder() {
            return custom != null && custom.getOrder() != null ? custom.getOrder() : order;
        }

        /**
         * For built-ins this is the parent's enum name, e.g. PAYMENT gives "WALLET"; for custom
         * rows it is whatever parent id the settings entry declares.
         */
        public String getEffectiveParentId() {
            return item == DrawerItem.CUSTOM ? custom.getParentId() : (item.parent == null ? null : item.parent.name());
        }

        @NonNull
        public DrawerItem getItem() {
            return this.item;
        }

        public Lists.ListDef getListDef() {
            return this.listDef;
        }

        public double getOrder() {
            return this.order;
        }

        /**
         * A null id never matches, even for a custom row whose own id is null.
         */
        public boolean hasId(String id) {
            return id != null && StringUtils.equals(id, getEffectiveId());
        }

        public int hashCode() {
            final long $order = Double.doubleToLongBits(this.getOrder());
            int result = 1;
            // Folds the 64-bit order into 32 bits by xoring its high and low halves before mixing
            // with prime 59.
            result = result * 59 + (int)($order ^ $order >>> 32);
            final Object $item = this.getItem();
            result = result * 59 + ($item == null ? 43 : $item.hashCode());
            final Object $custom = this.getCustom();
            result = result * 59 + ($custom == null ? 43 : $custom.hashCode());
            final Object $listDef = this.getListDef();
            result = result * 59 + ($listDef == null ? 43 : $listDef.hashCode());
            return result;
        }

        public boolean isExpandable() {
            return this.item.isExpandable;
        }

        /**
         * Besides SEPARATOR, a custom row is a separator when its label is blank or made only of
         * dashes, e.g. "---".
         */
        public boolean isSeparator() {
            switch (item) {
                case SEPARATOR:
                    return true;
                case CUSTOM:
                    // Blank and dashes-only labels count as separators
                    return StringUtils.isBlank(custom.getLabel()) || custom.getLabel().matches("-*");
                default:
                    return false;
            }
        }

        /**
         * Checks run cheapest first: the entry's own rule, negative order, the operation
         * permission, custom role rules, and finally the list definition.
         */
        public boolean isVisible() {
            if (item.visibility != null && !item.visibility.isVisible()) {  // Check the item's own visibility rule
                return false;
            }

            // Just ignore negative order, which gives a way to remove item specified by default items
            if (getEffectiveOrder() < 0) {
                return false;
            }

            final Op op = getEffectiveOp();
            if (op != null && !OpManager.isAllowed(op)) {
                return false;
            }

            // Check the role-based visibility rules of the custom item
            if (custom != null && custom.getVisibilityInfos() != null &&
                    !OpManager.isAllowedByRole(custom.getVisibilityInfos(),
                            BaseSettings.ItemDefVisibilityInfo::isAllow, true)) {
                return false;
            }

            // Rows without a resolved list definition stay visible once the earlier checks pass.
            return listDef == null || ListManager.isViewable(listDef, true);
        }

        public void setListDef(Lists.ListDef listDef) {
            this.listDef = listDef;
        }
        public String toString() {
            return "AppDrawer.ItemDef(item=" + this.getItem() + ", custom=" + this.getCustom() + ", order=" + this.getOrder() + ", listDef=" + this.getListDef() + ")";
        }
    }

    /**
     * Turns the default entries plus settings into the final drawer rows: build runs gatherItems,
     * resolveItems, sort, filter and prepareStructure in that order, after which getDrawerItems
     * reads itemsMap.
     */
    public static class ItemsDef {

        private final List<ItemDef> items = new ArrayList<>();

        /**
         * Top-level rows in sorted order, each mapped to its children (expandable) or null.
         */
        private final Map<ItemDef, List<ItemDef>> itemsMap = new LinkedHashMap<>();

        /**
         * Settings-defined entries; they serve both as overrides of built-ins (matched by enum
         * name) and as extra custom rows.
         */
        private final List<BaseSettings.DrawerItemDef> customItems = new ArrayList<>();

        private final User owner;

        private final User influencers;

        /**
         * Start order for custom rows without one, placing them after every built-in. At this
         * magnitude adding 1.0 does not change the double, so all such rows share one order and
         * keep settings order through the stable sort.
         */
        private double customOrder = Double.MAX_VALUE / 2;

        /**
         * A null user leaves owner null, so gatherItems skips the owner section; null settings
         * leave no custom entries.
         */
        ItemsDef(UserData me, Settings settings) {
            this.owner = me != null ? me.getOwner() : null;
            this.influencers = me != null ? me.getInfluencers() : null;

            if (settings != null) {
                this.customItems.addAll(settings.getDrawerItemDefs());
            }
        }

        /**
         * Pairs each expandable row with the rows whose effective parent id equals its effective
         * id, removes expandables left with no children, then keeps only rows without a parent id
         * as top-level keys. Children whose parent was filtered out therefore appear nowhere.
         */
        private void prepareStructure() {
            Map<ItemDef, List<ItemDef>> rawMap  = new LinkedHashMap<>();
            Iterator<ItemDef> iterator = items.iterator();
            while (iterator.hasNext()) {
                ItemDef itemDef = iterator.next();
                if (itemDef.isExpandable()) {
                    final List<ItemDef> subItems = new ArrayList<>();
                    for (ItemDef candidate : items) {
                        String parentId = candidate.getEffectiveParentId();
                        if (parentId != null && parentId.equals(itemDef.getEffectiveId())) {
                            subItems.add(candidate);
                        }
                    }

                    if (subItems.isEmpty()) {
                        // The scan over items for children has finished by this point, so removing
                        // through the outer iterator is the only change made to the list during
                        // iteration.
                        iterator.remove();
                    } else {
                        rawMap.put(itemDef, subItems);
                    }
                }

                // Checked separately rather than with else so a removed, childless expandable is
                // not added back as a plain row.
                if (!itemDef.isExpandable()) {
                    rawMap.put(itemDef, null);
                }
            }

            for (Map.Entry<ItemDef, List<ItemDef>> entry : rawMap.entrySet()) {
                if (entry.getKey().getEffectiveParentId() != null) {
                    continue;
                }

                itemsMap.put(entry.getKey(), entry.getValue());
            }
        }

        /**
         * Attaches the settings entry whose id equals the enum name, if any, as override.
         */
        public void add(DrawerItem item, double order) {
            this.items.add(new ItemDef(item, getCustomItem(item.name()), order));
        }

        /**
         * A settings entry without an order gets the running customOrder value.
         */
        public void add(BaseSettings.DrawerItemDef item) {
            Double order = item.getOrder();
            if (order == null) {
                order = this.customOrder;
                this.customOrder += 1.0;
            }

            this.items.add(new ItemDef(DrawerItem.CUSTOM, item, order));
        }

        /**
         * Skips settings entries whose id already matches a collected row, either a built-in they
         * override or an earlier custom entry with the same id.
         */
        public void addAllCustom() {
            for (BaseSettings.DrawerItemDef item : this.customItems) {
                if (contains(item.getId())) {
                    continue;
                }

                add(item);
            }
        }

        public void addSeparator(double order) {
            items.add(new ItemDef(DrawerItem.SEPARATOR, null, order));
        }

        /**
         * resolveItems must precede filter because isVisible consults listDef, and filter must
         * follow sort so separator cleanup sees the final adjacency.
         */
        public void build(Context context) {
            gatherItems();
            resolveItems(context);
            sort();
            filter();
            prepareStructure();
        }

        public boolean contains(String id) {
            for (ItemDef item : items) {
                if (item.hasId(id)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Drops invisible rows, collapses each run of separators to its first one, then trims a
         * leading and a trailing separator. Example: [SEP, A, SEP, SEP, B, SEP] becomes [A, SEP,
         * B].
         */
        public void filter() {
            Iterator<ItemDef> iterator = items.iterator();
            while (iterator.hasNext()) {
                ItemDef item = iterator.next();
                if (item.isVisible()) {
                    continue;
                }

                iterator.remove();
            }

            iterator = items.iterator();
            while (iterator.hasNext()) {
                ItemDef item = iterator.next();
                if (!item.isSeparator()) {
                    continue;
                }

                // Removes the separators that follow; the first non-separator it reads is consumed
                // here, which is harmless since the outer loop would skip it anyway.
                while (iterator.hasNext() && (item = iterator.next()).isSeparator()) {
                    iterator.remove();
                }
            }

            if (items.size() > 0 && items.get(0).isSeparator()) {
                items.remove(0);
            }

            if (items.size() > 0 && items.get(items.size() - 1).isSeparator()) {
                items.remove(items.size() - 1);
            }
        }

        /**
         * Fixed default orders leave gaps for settings entries to slot between; the groups section
         * and its separator appear only when the user has an owner.
         */
        public void gatherItems() {
            if (owner != null) {
                add(DrawerItem.GROUPS, 50);

                if (influencers != null) {
                    add(DrawerItem.INFLUENCERS, 60);
                }

                addSeparator(95);
            }

            add(DrawerItem.LEADERBOARD, 100);

            add(DrawerItem.GLOBAL_MARKETPLACE, 150);
            add(DrawerItem.DEALS, 200);

            add(DrawerItem.WALLET, 300);
            add(DrawerItem.MY_ACCOUNT, 350);
            add(DrawerItem.PAYMENT, 400);
            add(DrawerItem.APPLICANTS, 450);
            add(DrawerItem.ORDER_HISTORY, 500);
            add(DrawerItem.ANALYTICS, 525);
            add(DrawerItem.RECEIVED_ORDERS, 550);

            add(DrawerItem.INVITE, 600);
            add(DrawerItem.REFERRAL_CODE, 620);

            addSeparator(700);

            add(DrawerItem.DEVICES, 1000);
            add(DrawerItem.FEEDBACK, 5000);
            add(DrawerItem.SETTINGS, 10000);

            add(DrawerItem.LEGAL, 20000);
                // Orders below LEGAL's own only rank these among LEGAL's children;
                // prepareStructure removes them from the top level.
                add(DrawerItem.TERMS, 2010);
                add(DrawerItem.PRIVACY, 2020);
                add(DrawerItem.LICENCES, 2030);

            add(DrawerItem.SIGN_OUT, 30000);

            addAllCustom();
        }

        /**
         * First settings entry whose id equals the argument, or null when none does.
         */
        public BaseSettings.DrawerItemDef getCustomItem(String id) {
            for (BaseSettings.DrawerItemDef item : this.customItems) {
                if (StringUtils.equals(id, item.getId())) {
                    return item;
                }
            }

            return null;
        }

        public IDrawerItem<?, ?>[] getDrawerItems(Context context) {
            List<IDrawerItem<?, ?>> drawerItems = new ArrayList<>();

            for (Map.Entry<ItemDef, List<ItemDef>> entry : itemsMap.entrySet()) {
                // Separators become plain dividers; other top-level rows are built at level 1 with
                // their children.
                drawerItems.add(entry.getKey().isSeparator() ? new DividerDrawerItem() :
                        entry.getKey().asDrawerItem(context, entry.getValue(), 1));
            }

            return drawerItems.toArray(new IDrawerItem<?, ?>[0]);
        }

        /**
         * Runs before filtering so hidden rows are resolved too; the action passed is null for
         * rows without a settings entry.
         */
        public void resolveItems(Context context) {
            for (ItemDef itemDef : items) {
                itemDef.setListDef(ListManager.getListDefFromAction(context, itemDef.getEffectiveAction()));
            }
        }

        /**
         * Collections.sort is stable, so rows with equal order keep their gather order.
         */
        public void sort() {
            Collections.sort(items, (o1, o2) -> {
                return Double.compare(o1.getEffectiveOrder(), o2.getEffectiveOrder());
            });
        }
    }

    /**
     * Expandable row that also loads URI-based icons after the library binds the view.
     */
    public static class CustomUrlExpandableDrawerItem extends ExpandableDrawerItem {

        @Override
        public void onPostBindView(IDrawerItem item, View view) {
            super.onPostBindView(item, view);
            handleUri(view, getIcon());
        }

    }

    /**
     * Primary row that also loads URI-based icons after the library binds the view.
     */
    public static class CustomUrlPrimaryDrawerItem extends PrimaryDrawerItem {

        @Override
        public void onPostBindView(IDrawerItem item, View view) {
            super.onPostBindView(item, view);
            handleUri(view, getIcon());
        }

    }
}
