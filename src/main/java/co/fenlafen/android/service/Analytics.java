package co.fenlafen.android.service;

import timber.log.Timber;

/** App events worth counting; logged for now. */
public class Analytics {

	public static void logInvalidOperation(String event, String entityType, String entityId, String reason) {
		Timber.w("invalid operation %s on %s %s: %s", event, entityType, entityId, reason);
	}
}
