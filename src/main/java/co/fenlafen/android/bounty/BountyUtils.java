package co.fenlafen.android.bounty;

import android.content.Context;

import java.util.HashMap;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import co.fenlafen.android.R;
import co.fenlafen.android.model.Badges;
import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.BountyResponse;
import co.fenlafen.android.model.Rating;

/** Helpers for posts. */
public class BountyUtils {
	/** Counters kept in my sent copy's stats, by field name */
	public enum BountyStatsType {
		SUBBOUNTIES("subbounties");

		public final String fieldName;

		BountyStatsType(String fieldName) {
			this.fieldName = fieldName;
		}
	}

	/** The targets whose texts the separated text names, in the text's order; none without targets */
	public static java.util.List<Bounty.Distribution.Area> filterSelectedDistributionAreas(java.util.List<Bounty.Distribution.Area> targets, String text, String separator) {
		java.util.List<Bounty.Distribution.Area> selected = new java.util.ArrayList<>();
		if (targets == null || text == null) return selected;
		for (String part : text.split(java.util.regex.Pattern.quote(separator.trim()))) {
			for (Bounty.Distribution.Area target : targets) {
				if (target.getText() != null && target.getText().equals(part.trim()) && !selected.contains(target)) {
					selected.add(target);
					break;
				}
			}
		}
		return selected;
	}

	public static java.util.List<String> distributionAreasToTextList(java.util.List<Bounty.Distribution.Area> areas) {
		java.util.List<String> texts = new java.util.ArrayList<>();
		for (Bounty.Distribution.Area area : areas) texts.add(area.getText());
		return texts;
	}

	/** Marks or unmarks the badge on the post; the post has no badges once the last one is gone */
	public static void updateBadges(Context context, Bounty bounty, Badges.BadgeType badgeType, boolean mark) {
		Badges badges = bounty.getBadges() != null ? bounty.getBadges() : new Badges();
		if (badges.getTypes() == null) badges.setTypes(new HashMap<>());
		if (mark) badges.getTypes().put(badgeType.name(), System.currentTimeMillis());
		else badges.getTypes().remove(badgeType.name());
		bounty.setBadges(badges.getTypes().isEmpty() ? null : badges);
	}

	public static String getBookmarkActionText(Context context, Bounty.BountyType type) {
		return context.getString(R.string.lbl_bookmark);
	}

	/** The count shown beside the action's icon; empty for none */
	public static String getActionStatsCountAsString(BountyAction action, Bounty bounty) {
		Bounty.BountyStats stats = bounty.getStats();
		Rating rating = bounty.getRating();
		int count;
		switch (action) {
		case COMMENT:
			count = stats == null ? 0 : stats.getCommentCount();
			break;
		case LIKE:
			count = stats == null ? 0 : stats.getLikesCount();
			break;
		case RATE:
			count = rating == null || rating.getUserRatings() == null ? 0 : rating.getUserRatings().size();
			break;
		case RESPOND:
			count = bounty.getResponses() == null ? 0 : bounty.getResponses().size();
			break;
		default:
			count = 0;
		}
		return count > 0 ? String.valueOf(count) : "";
	}

	/** RATE needs someone else's active post that asks for ratings (a star value); the rest always show */
	public static boolean canShowAction(BountyAction action, Bounty bounty) {
		if (action != BountyAction.RATE) return true;
		Rating rating = bounty.getRating();
		return !bounty.isOutbound() && bounty.getStateAsEnum() == Bounty.BountyState.ACTIVE
				&& rating != null && rating.getStarPointsValue() != null && rating.getStarPointsValue() > 0;
	}

	public static BountyResponse.ResponseState getMyResponseState(BountyResponse response) {
		return response == null ? BountyResponse.ResponseState.NONE : response.getStateAsEnum();
	}

	public static GoogleMaterial.Icon getReplyIcon(Bounty.BountyType type) {
		switch (type) {
		case JOB:
			return GoogleMaterial.Icon.gmd_work;
		case CLASSIFIED:
			return GoogleMaterial.Icon.gmd_local_offer;
		case SURVEY:
			return GoogleMaterial.Icon.gmd_assignment;
		default:
			return GoogleMaterial.Icon.gmd_reply;
		}
	}

	/** What replying is called for the post's type, in the past once I replied */
	public static String getReplyLabel(Context context, Bounty bounty, BountyResponse.ResponseState state) {
		boolean done = state != BountyResponse.ResponseState.NONE;
		switch (bounty.getTypeAsEnum()) {
		case JOB:
			return context.getString(done ? R.string.lbl_reply_job_done : R.string.lbl_reply_job);
		case CLASSIFIED:
			return context.getString(done ? R.string.lbl_reply_classified_done : R.string.lbl_reply_classified);
		default:
			return context.getString(done ? R.string.lbl_reply_other_done : R.string.lbl_reply_other);
		}
	}
}
