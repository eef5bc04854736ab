package co.fenlafen.android.model;

import org.apache.commons.lang3.EnumUtils;

/** Kinds of points; STAR..STAR5 are a rating of that many stars. */
public enum PointCurrency {
	NONE(0), POINTS(1), RATING(1), STAR(1), STAR2(2), STAR3(3), STAR4(4), STAR5(5);

	private final int multiplier;

	PointCurrency(int multiplier) {
		this.multiplier = multiplier;
	}

	public int multiplier() {
		return multiplier;
	}

	/** The star currency for a number of stars, NONE when there is none */
	public static PointCurrency ofStars(long stars) {
		for (PointCurrency c : new PointCurrency[] { STAR, STAR2, STAR3, STAR4, STAR5 })
			if (c.multiplier == stars) return c;
		return NONE;
	}

	public static PointCurrency asEnum(String value) {
		return EnumUtils.getEnum(PointCurrency.class, value);
	}
}
