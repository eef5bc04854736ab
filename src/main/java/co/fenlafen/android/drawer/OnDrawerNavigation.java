package co.fenlafen.android.drawer;

/**
 * Where the drawer's clicks lead; the drawer's host implements it.
 */
public interface OnDrawerNavigation {

    void onMyProfileSelected();

    void onCompanyProfileSelected();

    /** A built-in item that is not expandable */
    void onItemSelected(AppDrawer.DrawerItem item);

    /** An item from settings, with its settings action (may be null) */
    void onCustomItemSelected(String action);
}
