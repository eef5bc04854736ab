package co.fenlafen.android.model;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The ratings a post got: the stars one rating is worth, totals per currency and each rater's points. */
@Data
@NoArgsConstructor
public class Rating {
	private Integer starPointsValue;
	/** PointCurrency name → total */
	private Map<String, Integer> points;
	/** user id → the points that user gave */
	private Map<String, Points> userRatings;
}
