package co.fenlafen.android.model;

/** Where a post can be posted. */
public enum SocialNetwork {
	REBOUNTY, FACEBOOK, TWITTER, LINKEDIN
}
