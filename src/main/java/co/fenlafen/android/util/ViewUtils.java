package co.fenlafen.android.util;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.text.HtmlCompat;

import org.apache.commons.lang3.StringUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import co.fenlafen.android.R;
import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.User;
import co.fenlafen.android.ui.AuthorPref;
import co.fenlafen.android.model.UserData;
import timber.log.Timber;

/**
 * Small view helpers.
 */
public class ViewUtils {

    private static final Executor IMAGE_LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "image-loader");
        thread.setDaemon(true);
        return thread;
    });
    /** The address each image view shows last */
    private static final Map<ImageView, String> IMAGE_URLS = Collections.synchronizedMap(new WeakHashMap<>());

    /** Sets the checked state without calling the listener, which stays attached */
    public static void toggleSilently(CompoundButton button, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        button.setOnCheckedChangeListener(null);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
    }

    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /** Shows the icon at the field's start (or end) */
    public static void setupEditTextWithDrawable(EditText editText, @DrawableRes int drawable, boolean atStart) {
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(atStart ? drawable : 0, 0, atStart ? 0 : drawable, 0);
    }

    /** Makes the field a picker with an icon: a tap drops down the adapter's rows, the picked row goes to the listener */
    public static void setupEditTextWithDrawable(EditText editText, @DrawableRes int drawable, ArrayAdapter<CharSequence> adapter,
                                                 AdapterView.OnItemClickListener listener, boolean atStart) {
        setupEditTextWithDrawable(editText, drawable, atStart);
        editText.setKeyListener(null);
        editText.setFocusable(false);
        ListPopupWindow popup = new ListPopupWindow(editText.getContext());
        popup.setAnchorView(editText);
        popup.setAdapter(adapter);
        popup.setModal(true);
        popup.setOnItemClickListener((parent, view, position, id) -> {
            popup.dismiss();
            listener.onItemClick(parent, view, position, id);
        });
        editText.setOnClickListener(v -> popup.show());
    }

    /**
     * Shows the placeholder, then the image at the address (web, content or file) once loaded; when it can't be
     * loaded, error (if given) replaces the placeholder. circle crops the image to a circle.
     */
    public static void loadImage(ImageView view, @Nullable String url, @DrawableRes int placeholder, @Nullable Drawable error, boolean circle) {
        view.setImageResource(placeholder);
        loadImage(view, url, error, circle);
    }

    /** Loads over what the view shows now; a null address cancels the load that the view waits for */
    public static void loadImage(ImageView view, @Nullable String url, @Nullable Drawable error, boolean circle) {
        IMAGE_URLS.put(view, url);
        if (StringUtils.isBlank(url)) {
            return;
        }
        Context context = view.getContext().getApplicationContext();
        Resources res = view.getResources();
        IMAGE_LOADER.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = open(context, url)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Timber.d(e, "Cannot load %s", url);
            }
            Bitmap loaded = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!url.equals(IMAGE_URLS.get(view))) {
                    return; // another image was asked for since
                }
                if (loaded != null) {
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(res, loaded);
                    drawable.setCircular(circle);
                    view.setImageDrawable(drawable);
                } else if (error != null) {
                    view.setImageDrawable(error);
                }
            });
        });
    }

    private static InputStream open(Context context, String url) throws Exception {
        if (url.startsWith("http:") || url.startsWith("https:")) {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            return connection.getInputStream();
        }
        return context.getContentResolver().openInputStream(Uri.parse(url));
    }

    /** The "I agree" text, with links to the terms and the privacy policy */
    public static void prepareTermsTv(TextView textView) {
        Context context = textView.getContext();
        String html = context.getString(R.string.signup_terms_html, context.getString(R.string.app_name),
                context.getString(R.string.terms_url), context.getString(R.string.privacy_url));
        textView.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Shows the user's points in the drawer header; hidden when there are none */
    public static void setDrawerHeaderReputation(View headerView, UserData data) {
        TextView view = headerView.findViewById(R.id.drawer_header_reputation);
        Integer points = UserData.pointsBalance(data);
        view.setVisibility(points == null ? View.GONE : View.VISIBLE);
        if (points != null) {
            view.setText(headerView.getContext().getString(R.string.drawer_header_reputation, points));
        }
    }

    /** The author a post shows: its creator, or with OWNER whom it was made for (falling back to the other) */
    public static User getDisplayAuthor(Bounty bounty, AuthorPref pref) {
        User owner = bounty.getOnBehalfOf() != null ? bounty.getOnBehalfOf() : bounty.getOwner();
        if (pref == AuthorPref.OWNER && owner != null) return owner;
        return bounty.getCreator() != null ? bounty.getCreator() : owner;
    }

    public static void hide(View... views) {
        setVisibility(View.GONE, views);
    }

    public static void show(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    /** Fills the spinner with the items, selecting one when given */
    public static void setupSpinnerContent(Spinner spinner, List<String> items, @Nullable Integer selected) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (selected != null && selected >= 0 && selected < items.size()) {
            spinner.setSelection(selected);
        }
    }

    /**
     * Picks a date, then a time (from the field's tag, else now): the field's tag becomes the
     * time in millis and its text the formatted time, then onSet runs. With futureOnly, a past
     * time becomes now.
     */
    public static void editDateTime(EditText field, String title, boolean futureOnly, Runnable onSet) {
        Context context = field.getContext();
        Calendar cal = Calendar.getInstance();
        if (field.getTag() instanceof Long) {
            cal.setTimeInMillis((Long) field.getTag());
        }
        DatePickerDialog dateDialog = new DatePickerDialog(context, (datePicker, year, month, day) -> {
            TimePickerDialog timeDialog = new TimePickerDialog(context, (timePicker, hour, minute) -> {
                cal.set(year, month, day, hour, minute, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long time = futureOnly ? Math.max(cal.getTimeInMillis(), System.currentTimeMillis()) : cal.getTimeInMillis();
                field.setTag(time);
                field.setText(DateUtil.getFormattedTimestamp(context, time));
                onSet.run();
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(context));
            timeDialog.setTitle(title);
            timeDialog.show();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        if (futureOnly) {
            dateDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        }
        dateDialog.setTitle(title);
        dateDialog.show();
    }

    @StringRes
    public static int getRewardReceiverRes(Bounty.Terms.RewardReceiver receiver) {
        switch (receiver) {
            case ALL: return R.string.reward_receiver_all;
            case CHOSEN: return R.string.reward_receiver_chosen;
            default: return R.string.reward_receiver_first;
        }
    }

    /** Characters that mark a special text in a field */
    public enum MagicChars {
        /** A survey's choice ("#survey/choice") as a distribution group */
        BOUNTY("#");

        private final String chr;

        MagicChars(String chr) {
            this.chr = chr;
        }

        public String getChr() {
            return chr;
        }
    }
}
