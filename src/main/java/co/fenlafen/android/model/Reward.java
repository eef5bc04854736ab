/*
 * Holds the parts a reward can combine and tells whether it carries any: each has-check treats a
 * null part as absent, and isEmpty is true only when all five are absent. valueOf builds a reward
 * with only points; toMap turns it into plain values.
 */
package co.fenlafen.android.model;

import com.google.firebase.database.Exclude;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import co.fenlafen.android.util.DataUtils;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.val;

/** What a post (or a comment) pays. */
@Data
@NoArgsConstructor
public class Reward {
	private Points points;
	private Money money;
	/** Number of vouchers given */
	private Integer vouchers;
	private List<Badges.Badge> badges;
	private List<Promotion> promotions;

	@Exclude
	public boolean isEmpty() {
		return !hasMoney() && !hasPoints() && !hasVouchers() && !hasBadges() && !hasPromotions();
	}

	@Exclude
	public boolean hasMoney() {
		// Money counts once it has an amount, even a zero one; a currency alone does not.
		return money != null && money.getAmount() != null;
	}

	@Exclude
	public boolean hasPoints() {
		// Points count only above zero, so a reward of 0 points is empty.
		return points != null && points.getAmount() > 0;
	}

	@Exclude
	public boolean hasVouchers() {
		return vouchers != null && vouchers > 0;
	}

	@Exclude
	public boolean hasBadges() {
		return !getEffectiveBadges().isEmpty();
	}

	@Exclude
	public boolean hasPromotions() {
		return promotions != null && !promotions.isEmpty();
	}

	/** The badges, none when null */
	@Exclude
	public List<Badges.Badge> getEffectiveBadges() {
		return badges == null ? Collections.emptyList() : badges;
	}

	public static Reward valueOf(Points points) {
		val reward = new Reward();
		reward.setPoints(points);
		return reward;
	}

	public Map<String, Object> toMap() {
		return DataUtils.toMap(this);
	}
}
