package co.fenlafen.android.ui;

/** Who a post shows as its author: the person who wrote it, or the owner (company) it was made for. */
public enum AuthorPref {
    CREATOR, OWNER
}
