package co.fenlafen.android.drawer;

import android.view.View;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

/**
 * Maps a clicked drawer item back to its DrawerItem and hands it to the navigation.
 */
public class DrawerNavigationListener implements Drawer.OnDrawerItemClickListener {

    private final OnDrawerNavigation navigation;

    public DrawerNavigationListener(OnDrawerNavigation navigation) {
        this.navigation = navigation;
    }

    /** Returns false, so the drawer closes; the library keeps it open for an expandable item, which it toggles */
    @Override
    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
        AppDrawer.DrawerItem item = AppDrawer.DrawerItem.valueOf((int) drawerItem.getIdentifier());
        switch (item) {
            case CUSTOM:
                // custom items all have identifier -1: the tag holds their action
                navigation.onCustomItemSelected((String) drawerItem.getTag());
                break;
            case WALLET:
            case LEGAL:
            case SEPARATOR:
                break;
            default:
                navigation.onItemSelected(item);
        }
        return false;
    }
}
