package co.fenlafen.android.model;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The badges marked on a post. */
@Data
@NoArgsConstructor
public class Badges {
	/** BadgeType name → when it was marked */
	private Map<String, Long> types;

	/** A badge that can be given: its type and how it shows */
	@Data
	@NoArgsConstructor
	public static class Badge {
		private String type;
		private BadgeInfo info;
	}

	@Data
	@NoArgsConstructor
	public static class BadgeInfo {
		private String label;
		private String color;
	}

	public enum BadgeType {
		FEATURED, HOT, VERIFIED
	}
}
