package co.fenlafen.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.google.firebase.auth.FirebaseUser;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import co.fenlafen.android.R;
import co.fenlafen.android.model.BaseSettings;
import co.fenlafen.android.model.User;
import co.fenlafen.android.service.Services;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

/**
 * Avatars and drawer images. A null avatar shows the image loader's placeholder.
 */
public class IconsUtils {

    public static Uri getUserAvatar(Context context, FirebaseUser user) {
        return user.getPhotoUrl();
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

    /**
     * Loads http(s) images of the drawer (avatars, header background, custom item icons) off the
     * main thread; the placeholder shows until then, and on failure.
     */
    public static class UrlImageLoader extends AbstractDrawerImageLoader {
        private static final OkHttpClient HTTP = new OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build();
        private static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
            Thread thread = new Thread(r, "drawer-images");
            thread.setDaemon(true);
            return thread;
        });

        private final Handler main = new Handler(Looper.getMainLooper());
        /** The URI each view waits for; main thread only */
        private final Map<ImageView, Uri> pending = new WeakHashMap<>();

        @Override
        public void set(ImageView view, Uri uri, Drawable placeholder, String tag) {
            view.setImageDrawable(placeholder);
            pending.put(view, uri);
            IO.execute(() -> {
                Bitmap bitmap = null;
                try (Response response = HTTP.newCall(new Request.Builder().url(uri.toString()).build()).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    }
                } catch (Exception e) {
                    Timber.w("Cannot load image %s: %s", uri, e.getMessage());
                }
                Bitmap loaded = bitmap;
                if (loaded != null) {
                    main.post(() -> {
                        if (uri.equals(pending.remove(view))) {
                            view.setImageBitmap(loaded);
                        }
                    });
                }
            });
        }

        @Override
        public void cancel(ImageView view) {
            pending.remove(view);
        }
    }
}
