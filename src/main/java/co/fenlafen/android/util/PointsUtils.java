package co.fenlafen.android.util;

import java.util.HashMap;

import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.PointCurrency;
import co.fenlafen.android.model.Points;
import co.fenlafen.android.model.Rating;

/** Points and ratings of posts. */
public class PointsUtils {
	/** Sets the stars one rating of the post is worth */
	public static void setStarPointsValue(Bounty bounty, int starPointsValue) {
		if (bounty.getRating() == null) bounty.setRating(new Rating());
		bounty.getRating().setStarPointsValue(starPointsValue);
	}

	/** The stars one rating of the post is worth; fallback (1 when null) when not set */
	public static int getEffectiveStarPointsValue(Rating rating, Integer fallback) {
		if (rating != null && rating.getStarPointsValue() != null && rating.getStarPointsValue() > 0) return rating.getStarPointsValue();
		return fallback != null ? fallback : 1;
	}

	/** The rating (a new one for null) with the user's points recorded and added to its total */
	public static Rating addRating(Rating rating, String userId, Points points) {
		if (rating == null) rating = new Rating();
		if (rating.getUserRatings() == null) rating.setUserRatings(new HashMap<>());
		if (rating.getPoints() == null) rating.setPoints(new HashMap<>());
		rating.getUserRatings().put(userId, points);
		rating.getPoints().merge(points.getCurrency(), points.getAmount(), Integer::sum);
		return rating;
	}

	/** The total in a currency; 0 when none */
	public static int getPoints(Rating rating, PointCurrency currency) {
		if (rating == null || rating.getPoints() == null) return 0;
		Integer total = rating.getPoints().get(currency.name());
		return total == null ? 0 : total;
	}
}
