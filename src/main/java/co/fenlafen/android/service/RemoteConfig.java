package co.fenlafen.android.service;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import co.fenlafen.android.R;
import co.fenlafen.android.model.Currency;
import lombok.val;
import timber.log.Timber;

/** Remotely tunable values; here their defaults from res/xml/remote_config_defaults.xml. */
public class RemoteConfig {
	private final Map<String, String> values = new HashMap<>();

	RemoteConfig(Context context) {
		// <defaultsMap><entry><key>k</key><value>v</value></entry>…</defaultsMap>
		try (val parser = context.getResources().getXml(R.xml.remote_config_defaults)) {
			String tag = null, key = null;
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				if (ev == XmlPullParser.START_TAG) tag = parser.getName();
				else if (ev == XmlPullParser.END_TAG) tag = null;
				else if (ev == XmlPullParser.TEXT && "key".equals(tag)) key = parser.getText().trim();
				else if (ev == XmlPullParser.TEXT && "value".equals(tag)) values.put(key, parser.getText().trim());
			}
		}
		catch (Exception e) {
			Timber.e(e, "cannot read the remote config defaults");
		}
	}

	private int getInt(String key, int fallback) {
		try {
			return values.containsKey(key) ? Integer.parseInt(values.get(key)) : fallback;
		}
		catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** The youngest age allowed to sign up */
	public int minAge() {
		return getInt("min_age", 13);
	}

	/** The largest amount of money a post may offer in that currency */
	public int getMaxAmount(Currency currency) {
		return getInt("max_amount_" + currency, getInt("max_amount", 0));
	}
}
