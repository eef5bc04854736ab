package co.fenlafen.android.model;

/** What a record (e.g. a comment) belongs to. */
public enum EntityType {
	BOUNTY, RESPONSE
}
