package co.fenlafen.android.util;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import co.fenlafen.android.service.Services;
import co.fenlafen.android.ui.Salute;
import timber.log.Timber;

/** App-wide helpers. */
public class AppUtil {
	/** Tells the user why an operation was refused */
	public static void handle(Exception e) {
		Timber.w(e, "refused");
		Salute.warn(Services.get().getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
	}

	/** The items that pass, in order */
	public static <T> List<T> filter(List<T> items, Predicate<T> pass) {
		List<T> kept = new ArrayList<>();
		for (T item : items) if (pass.test(item)) kept.add(item);
		return kept;
	}
}
