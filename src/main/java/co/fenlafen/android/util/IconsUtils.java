package co.fenlafen.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.google.firebase.auth.FirebaseUser;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;

import co.fenlafen.android.R;
import co.fenlafen.android.model.BaseSettings;
import co.fenlafen.android.model.User;
import co.fenlafen.android.service.Services;

/**
 * Avatars and drawer images. A null avatar shows the image loader's placeholder.
 */
public class IconsUtils {

    /** My stored avatar when there is one, else the sign-in photo */
    public static Uri getUserAvatar(Context context, FirebaseUser user) {
        User me = Services.get().getUserService().getMyUser();
        return me != null && !TextUtils.isEmpty(me.getAvatar()) ? getUserAvatar(context, me) : user.getPhotoUrl();
    }

    public static Uri getUserAvatar(Context context, User user) {
        return TextUtils.isEmpty(user.getAvatar()) ? null : Uri.parse(user.getAvatar());
    }

    /** The look and feel from my settings */
    public static BaseSettings.LookAndFeelDef getLookAndFeelDef(Context context) {
        BaseSettings.LookAndFeelDef def = Services.get().getUserService().getSettings().getLookAndFeel();
        return def != null ? def : new BaseSettings.LookAndFeelDef();
    }

    @DrawableRes
    public static int getDefaultDrawerHeaderBkgnd(Context context) {
        return R.drawable.drawer_header_bkgnd;
    }

    /** Loads the drawer's images (avatars, header background, custom item icons); the placeholder shows until then, and on failure */
    public static class UrlImageLoader extends AbstractDrawerImageLoader {

        @Override
        public void set(ImageView view, Uri uri, Drawable placeholder, String tag) {
            view.setImageDrawable(placeholder);
            ViewUtils.loadImage(view, uri.toString(), null, false);
        }

        @Override
        public void cancel(ImageView view) {
            ViewUtils.loadImage(view, null, null, false);
        }
    }
}
