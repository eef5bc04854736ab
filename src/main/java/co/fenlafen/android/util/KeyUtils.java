package co.fenlafen.android.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.Comment;
import lombok.val;

/**
 * Priorities and sort keys. Time parts are 17 upper-case hex digits, "0" + newest first for
 * pinned posts, "1" + the order's time otherwise, so they sort as text and stay below '\'.
 */
public class KeyUtils {
	private static final String SEPARATOR = "-";

	private static String hex(long value) {
		return String.format(Locale.ROOT, "%016X", value);
	}

	private static String timePart(Long pinnedAt, String unpinned) {
		return pinnedAt != null ? "0" + hex(Long.MAX_VALUE - pinnedAt) : "1" + unpinned;
	}

	/**
	 * The priority of my sent card, "NN-GG-" + ("GN" for a draft, "NN" once posted) + "-" + time
	 * part (last updated first) + "-A"; BountyService.getMySentByType queries these ranges.
	 */
	public static String getPriority(Bounty bounty) {
		val draft = bounty.getStateAsEnum() != null && bounty.getStateAsEnum().isDraft();
		return "NN-GG-" + (draft ? "GN" : "NN") + SEPARATOR
				+ timePart(bounty.getPinnedAt(), hex(Long.MAX_VALUE - bounty.getUpdatedAt())) + "-A";
	}

	/** The priority of a newly written outbound card: the same as the sent card's */
	public static String getOutboundPriority(Bounty bounty) {
		return getPriority(bounty);
	}

	/** Comments in the order they were written or last edited */
	public static long getPriority(Comment comment) {
		return comment.getEditedAt() != null ? comment.getEditedAt() : comment.getCreatedAt();
	}

	/** Latest favorite first */
	public static long getFavoritePriority(long favoritedAt) {
		return -favoritedAt;
	}

	/** Sorts by index as text, negative indexes first: the index's sign bit is flipped */
	public static String getParentOrderSortKey(String parentId, int index) {
		return parentId + SEPARATOR + String.format(Locale.ROOT, "%08X", index ^ Integer.MIN_VALUE);
	}

	/** The sort key values (by SortKey name; all keys when none are given) for updateChildren on the post */
	public static Map<String, Object> getSortKeys(BountyKeyInfo info, Bounty.SortKey... keys) {
		if (keys == null || keys.length == 0) keys = Bounty.SortKey.values();
		val map = new LinkedHashMap<String, Object>();
		for (val key : keys) {
			val stream = key.getSortByStream();
			val part = stream == Bounty.SortKey.EXPIRING
					? timePart(info.pinnedAt, hex(info.expiresAt != null ? info.expiresAt : Long.MAX_VALUE))
					: timePart(info.pinnedAt, hex(Long.MAX_VALUE - info.createdAt));
			String value;
			switch (key.getScope()) {
			case 1:
				value = info.listId == null ? null : info.listId + SEPARATOR + part;
				break;
			case 2:
				value = info.listCode == null ? null : KeyTuple.stitchParts(info.type, info.listCode) + part;
				break;
			default:
				value = part;
			}
			map.put(key.getSortKeyName(), value);
		}
		return map;
	}

	/** What a post's sort keys are made of */
	public static class BountyKeyInfo {
		private String type;
		private String listId;
		private String listCode;
		private long createdAt;
		private Long expiresAt;
		private Long pinnedAt;

		public static BountyKeyInfo forBounty(Bounty bounty) {
			val info = new BountyKeyInfo();
			info.type = bounty.getTypeAsEnum().toString();
			info.listId = bounty.getListId();
			info.listCode = bounty.getListCode();
			info.createdAt = bounty.getCreatedAt();
			info.expiresAt = bounty.getExpiresAt();
			info.pinnedAt = bounty.getPinnedAt();
			return info;
		}
	}

	public static class KeyTuple {
		/** The parts, each followed by the separator: a prefix of the keys that start with them */
		public static String stitchParts(String... parts) {
			val sb = new StringBuilder();
			for (val part : parts) sb.append(part).append(SEPARATOR);
			return sb.toString();
		}
	}
}
