package co.fenlafen.android.model;

import com.google.firebase.database.Exclude;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.EnumUtils;

/** The lists posts are shown in. */
public class Lists {
	public enum ListKind {
		STREAM, FAVORITES, SPECIAL, WEBVIEW, LIST
	}

	/** One list: its kind, code, the specials it reads and the post type it may filter on. */
	@Data
	@NoArgsConstructor
	public static class ListDef {
		private String id;
		private String name;
		/** ListKind name; LIST when null */
		private String kind;
		private String code;
		private String userSpecial;
		private String companySpecial;
		/** BountyType name the list shows, null for any */
		private String filterBountyType;
		private String url;
		/** Op name the user must be allowed to see the list */
		private String op;

		@Exclude
		public ListKind getKindAsEnum() {
			return EnumUtils.getEnum(ListKind.class, kind, ListKind.LIST);
		}

		@Exclude
		public boolean isStream() {
			return getKindAsEnum() == ListKind.STREAM;
		}

		@Exclude
		public boolean isFavorites() {
			return getKindAsEnum() == ListKind.FAVORITES;
		}

		@Exclude
		public boolean isSpecial() {
			return getKindAsEnum() == ListKind.SPECIAL;
		}

		@Exclude
		public boolean isWebview() {
			return getKindAsEnum() == ListKind.WEBVIEW;
		}

		@Exclude
		public boolean isEffectiveFilterByType() {
			return getFilterBountyTypeAsEnum() != null;
		}

		@Exclude
		public Bounty.BountyType getFilterBountyTypeAsEnum() {
			return EnumUtils.getEnum(Bounty.BountyType.class, filterBountyType);
		}

		/** Whether the post is in this list */
		public boolean isListOf(Bounty bounty) {
			return bounty.getListId() != null ? bounty.getListId().equals(id) : getEffectiveCode().equals(bounty.getListCode());
		}

		/** The code posts of this list carry; the id when the list has no code */
		@Exclude
		public String getEffectiveCode() {
			return code != null ? code : id;
		}

		@Exclude
		public String getEffectiveUserSpecial() {
			return userSpecial;
		}

		/** The company special read when there is no user special; named after the list by default */
		@Exclude
		public String getEffectiveCompanySpecial() {
			return companySpecial != null ? companySpecial : id;
		}
	}
}
