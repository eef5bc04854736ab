package co.fenlafen.android.model;

/** A row of a list. */
public class Card {
	public enum CardType {
		BOUNTY, RESPONSE
	}
}
