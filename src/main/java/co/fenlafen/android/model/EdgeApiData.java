package co.fenlafen.android.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Answers of the Edge API. */
public class EdgeApiData {

	@Data
	@NoArgsConstructor
	public static class ShareLinkResult {
		private String bountyId;
		private String link;
	}

	/** A call room opened for a bounty */
	@Data
	@NoArgsConstructor
	public static class PlaceCallResult {
		private String roomId;
		private String callUrl;
		private String state;
	}

	@Data
	@NoArgsConstructor
	public static class AnswerCallResult {
		private String roomId;
		private String callUrl;
		private String state;
		private String callerId;
	}

	@Data
	@NoArgsConstructor
	public static class OrderResult {
		private String orderId;
		private String cartId;
		private String status;
		private int itemCount;
	}

	/** The badges that can be given to a post */
	@Data
	@NoArgsConstructor
	public static class ListBadgesResult {
		private List<BadgeRow> list;

		@Data
		@NoArgsConstructor
		public static class BadgeRow {
			private Badges.Badge badge;
		}
	}

	/** The promotions my company can give */
	@Data
	@NoArgsConstructor
	public static class ListPromotionsResult {
		private List<Promotion> list;
	}
}
