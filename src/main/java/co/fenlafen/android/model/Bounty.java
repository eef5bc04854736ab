package co.fenlafen.android.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import co.fenlafen.android.util.DataUtils;
import co.fenlafen.android.util.JsonUtils;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.val;
import org.apache.commons.lang3.EnumUtils;

/** A post ("bounty") as the database stores it, with its local flags. */
@Getter
@Setter
@NoArgsConstructor
public class Bounty implements Identifiable {
	private String id;
	private String type;
	private String state;
	private User creator;
	private User owner;
	/** My identity on this post (set on my stream copy), the author of my comments on it */
	private User myself;
	private User onBehalfOf;
	private BountyInfo parentBounty;
	private BountyInfo originBounty;
	private Rebounties rebounties;

	private long createdAt;
	private long updatedAt;
	private Long editedAt;
	private Long favoritedAt;
	private Long likedAt;
	private Long pinnedAt;
	private Long expiresAt;
	private Long postAt;

	private String title;
	private Description description;
	private String targetUrl;
	private Reward reward;
	private Terms terms;
	private Distribution distribution;
	private AddressedTo to;
	private Attachments attachments;
	private IdentityMode identityMode;
	private String product;
	@JsonProperty("visibilityMode")
	private String responseVisibilityMode;
	private String visibility;
	private String listId;
	private String listCode;
	private String orderInParentSortKey;

	private BountyStats stats;
	private Work work;
	private Snippets snippets;
	private AgentInfo agentInfo;
	private Map<String, Object> metaInfo;
	private Rating rating;
	private Map<String, Posting> postings;
	private Summary summary;
	private Badges badges;
	/** Interaction name → when it was marked */
	private Map<String, Long> interactions;
	private Order order;
	/** Responses by their author's id (on my stream copy: mine) */
	private Map<String, BountyResponse> responses;

	/** Local only: false for a post that came from the server rather than from the database */
	@Getter(onMethod_ = @Exclude)
	@Setter(onMethod_ = @Exclude)
	private boolean storedInFirebase = true;
	/** Local only: read from (or written to) my sent copy */
	@Getter(onMethod_ = @Exclude)
	@Setter(onMethod_ = @Exclude)
	private boolean outbound;

	@Exclude
	public BountyState getStateAsEnum() {
		return BountyState.asEnum(state);
	}

	/** The type; a post without one is a plain BOUNTY */
	@Exclude
	public BountyType getTypeAsEnum() {
		return EnumUtils.getEnum(BountyType.class, type, BountyType.BOUNTY);
	}

	@Exclude
	public boolean isSubBounty() {
		return parentBounty != null && parentBounty.getId() != null;
	}

	@Exclude
	public boolean isRebounty() {
		return originBounty != null && originBounty.getId() != null;
	}

	/** Who gets the reward; FIRST when the terms don't say */
	@Exclude
	public Terms.RewardReceiver getReceiver() {
		try {
			return Terms.RewardReceiver.valueOf(terms.getReceiver());
		}
		catch (RuntimeException e) {
			return Terms.RewardReceiver.FIRST;
		}
	}

	@Exclude
	public boolean isAutoClose() {
		return terms != null && terms.isAutoClose();
	}

	/** The fundraising goal, null when none */
	@Exclude
	public Reward getEffectiveFundingGoal() {
		return terms == null ? null : terms.getGoalReward();
	}

	@Exclude
	public Reward getEffectiveMinFundingGoal() {
		return terms == null ? null : terms.getMinReward();
	}

	/** A survey post keeps its survey as JSON in the description; null for other posts */
	@Exclude
	public Survey getAsSurvey() {
		if (!getTypeAsEnum().isSurveyType() || description == null || description.getText() == null) return null;
		try {
			return JsonUtils.MAPPER.readValue(description.getText(), Survey.class);
		}
		catch (Exception e) {
			return null;
		}
	}

	/** Sets the list and its code (both null for none) */
	@Exclude
	public void setListDef(Lists.ListDef listDef) {
		listId = listDef == null ? null : listDef.getId();
		listCode = listDef == null ? null : listDef.getEffectiveCode();
	}

	@Exclude
	public boolean isFavorite() {
		return favoritedAt != null;
	}

	@Exclude
	public boolean isLiked() {
		return likedAt != null;
	}

	/** Posted to a network (see BountyService.savePosting) */
	@Exclude
	public boolean isPosted() {
		return postings != null && !postings.isEmpty();
	}

	/** The rebounties of my stream copy are mine (the server lists only those there) */
	@Exclude
	public boolean isRebountiedByMe() {
		return !outbound && rebounties != null && rebounties.hasRebounties();
	}

	@Exclude
	public boolean isInteraction(Interaction interaction) {
		return interactions != null && interactions.containsKey(interaction.name());
	}

	/** The user's response, null when none */
	public BountyResponse getMyResponse(User me) {
		return me == null || responses == null ? null : responses.get(me.getId());
	}

	/** Someone else's open post I did not answer yet (my stream copy holds only my responses) */
	@Exclude
	public boolean isResponseAllowed() {
		return getStateAsEnum() == BountyState.ACTIVE && !outbound && (responses == null || responses.isEmpty());
	}

	/** @return true when the interaction was not marked yet */
	public boolean addInteraction(Interaction interaction) {
		if (interactions == null) interactions = new HashMap<>();
		return interactions.putIfAbsent(interaction.name(), System.currentTimeMillis()) == null;
	}

	/** @return true when the interaction was marked */
	public boolean removeInteraction(Interaction interaction) {
		if (interactions == null || interactions.remove(interaction.name()) == null) return false;
		if (interactions.isEmpty()) interactions = null;
		return true;
	}

	/** Answering a survey completes my work on it */
	public void markSurveyCompleted() {
		if (work == null) work = new Work();
		val now = System.currentTimeMillis();
		work.setStatus(Work.Status.COMPLETED.toString());
		work.setProgress(1f);
		if (work.getWorkStartedAt() == null) work.setWorkStartedAt(now);
		work.setWorkCompletedAt(now);
	}

	@Override
	public String toString() {
		return "Bounty{" + id + ", " + type + ", " + state + "}";
	}

	public enum BountyState {
		NONE, DRAFT, PENDING, ACTIVE, PAUSED, SEALED, CLOSED, EXPIRED, ARCHIVED, REJECTED, RETRACTED;

		public boolean isDraft() {
			return this == DRAFT;
		}

		public static BountyState asEnum(String value) {
			return EnumUtils.getEnum(BountyState.class, value);
		}
	}

	/** How answers to a post are made */
	public enum ResponseType {
		TEXT, PERSON;

		public boolean isPerson() {
			return this == PERSON;
		}
	}

	public enum Behaviour {
		RESPONSES, COMMENTS;

		public boolean isResponseAsComments() {
			return this == COMMENTS;
		}
	}

	public enum BountyType {
		BOUNTY(null, ResponseType.TEXT, Behaviour.RESPONSES),
		JOB(null, ResponseType.PERSON, Behaviour.RESPONSES),
		TALENT_RECOMMENDATION(null, ResponseType.PERSON, Behaviour.RESPONSES),
		CLASSIFIED(null, ResponseType.TEXT, Behaviour.RESPONSES),
		SURVEY(null, ResponseType.TEXT, Behaviour.RESPONSES),
		ORDER("orders", ResponseType.TEXT, Behaviour.RESPONSES),
		NEWS("news", ResponseType.TEXT, Behaviour.COMMENTS),
		BANNER("banners", ResponseType.TEXT, Behaviour.COMMENTS);

		private final String companySentFolder;
		private final ResponseType responseType;
		private final Behaviour behaviour;

		BountyType(String companySentFolder, ResponseType responseType, Behaviour behaviour) {
			this.companySentFolder = companySentFolder;
			this.responseType = responseType;
			this.behaviour = behaviour;
		}

		/** The company's sent folder for posts of this type, null when they are not shared with the company */
		public String getCompanySentFolder() {
			return companySentFolder;
		}

		public ResponseType getResponseType() {
			return responseType;
		}

		public Behaviour getBehaviour() {
			return behaviour;
		}

		public boolean isSurveyType() {
			return this == SURVEY;
		}
	}

	/** Another post this one points to (its parent or origin) */
	@Data
	@NoArgsConstructor
	public static class BountyInfo {
		private String id;
		private String title;

		public BountyInfo(String id) {
			this.id = id;
		}
	}

	/** A participant's work on the post */
	@Data
	@NoArgsConstructor
	public static class Work {
		private String status;
		private Long appliedAt;
		private Long acceptedAt;
		private Long rejectedAt;
		private Long droppedOffAt;
		private Long workStartedAt;
		private Long workPausedAt;
		private Long workCompletedAt;
		private Float progress;
		private Long progressUpdatedAt;

		@Exclude
		public Status getStatusAsEnum() {
			return EnumUtils.getEnum(Status.class, status, Status.NONE);
		}

		public enum Status {
			NONE, APPLIED, ACCEPTED, WORKING, PAUSED, COMPLETED, DROPPED, REJECTED
		}
	}

	@Data
	@NoArgsConstructor
	public static class BountyStats {
		private int commentCount;
		private int likesCount;
		private int subbounties;
	}

	@Data
	@NoArgsConstructor
	public static class ClaimSnippet {
		private User from;
		private long claimedAt;
		private String claimId;
		private Rejection rejection;

		public void reject(String reason) {
			rejection = new Rejection();
			rejection.setReason(reason);
			rejection.setRejectedAt(System.currentTimeMillis());
		}

		@Data
		@NoArgsConstructor
		public static class Rejection {
			private String reason;
			private long rejectedAt;
		}
	}

	/** Short extracts kept on the post, per category (claims, …) */
	@Data
	@NoArgsConstructor
	public static class Snippets {
		/** claim id → claim */
		private Map<String, ClaimSnippet> claims;

		public void cancelClaim(String claimId) {
			if (claims != null) claims.remove(claimId);
		}

		public String getClaimIdByClaimantId(String userId) {
			if (claims == null || userId == null) return null;
			for (val e : claims.entrySet())
				if (e.getValue() != null && e.getValue().getFrom() != null && userId.equals(e.getValue().getFrom().getId()))
					return e.getKey();
			return null;
		}
	}

	/** The rebounties of a post, by rebounty id */
	@Data
	@NoArgsConstructor
	public static class Rebounties {
		private Map<String, RebountyInfo> map;

		public void addOrUpdate(Bounty rebounty) {
			if (map == null) map = new HashMap<>();
			val info = new RebountyInfo();
			info.setBountyId(rebounty.getId());
			info.setCreatorId(rebounty.getCreator() == null ? null : rebounty.getCreator().getId());
			info.setState(rebounty.getState());
			info.setCreatedAt(rebounty.getCreatedAt());
			map.put(rebounty.getId(), info);
		}

		public void remove(String bountyId) {
			if (map != null) map.remove(bountyId);
		}

		@Exclude
		public boolean hasRebounties() {
			return map != null && !map.isEmpty();
		}

		@Data
		@NoArgsConstructor
		public static class RebountyInfo {
			private String bountyId;
			private String creatorId;
			private String state;
			private long createdAt;
		}
	}

	/** Which app build created or last edited the post */
	@Data
	@NoArgsConstructor
	public static class AgentInfo {
		private String createdOn;
		private String editedOn;
	}

	/** Who the post goes to and who is left out */
	@Data
	@NoArgsConstructor
	public static class Distribution {
		private Areas areas;

		public static boolean equals(Distribution a, Distribution b) {
			return Objects.equals(a, b);
		}

		public Map<String, Object> toMap() {
			return DataUtils.toMap(this);
		}

		public void add(Area area, boolean exclude) {
			if (areas == null) areas = new Areas();
			if (exclude) areas.excludes = add(areas.excludes, area);
			else areas.includes = add(areas.includes, area);
		}

		/** Adds the includes and excludes of a selection */
		public void add(Areas selection) {
			for (Area a : selection.select(false)) add(a, false);
			for (Area a : selection.select(true)) add(a, true);
		}

		private static List<Area> add(List<Area> list, Area area) {
			list = list == null ? new ArrayList<>() : list;
			list.add(area);
			return list;
		}

		@Exclude
		public Iterable<Areas> getAreasList() {
			return areas == null ? Collections.emptyList() : Collections.singletonList(areas);
		}

		@Exclude
		public boolean isIncludesEmpty() {
			return areas == null || areas.select(false).isEmpty();
		}

		@Exclude
		public boolean isExcludesEmpty() {
			return areas == null || areas.select(true).isEmpty();
		}

		@Exclude
		public boolean isEmpty() {
			return isIncludesEmpty() && isExcludesEmpty();
		}

		/** The included areas' texts, other than the free-text regions, joined with "; " */
		@Exclude
		public String getTargetArea() {
			return areas == null ? null : areas.getText(false, false);
		}

		@Exclude
		public String getExcludeArea() {
			return areas == null ? null : areas.getText(true, false);
		}

		/** The free-text regions' (GEO areas without a code) texts joined with "; " */
		@Exclude
		public String getRegion(boolean exclude) {
			return areas == null ? null : areas.getText(exclude, true);
		}

		@Data
		@NoArgsConstructor
		public static class Areas {
			private List<Area> includes;
			private List<Area> excludes;

			public List<Area> select(boolean exclude) {
				List<Area> list = exclude ? excludes : includes;
				return list == null ? Collections.emptyList() : list;
			}

			String getText(boolean exclude, boolean regionsOnly) {
				List<String> texts = new ArrayList<>();
				for (Area a : select(exclude))
					if ((a.getTypeAsEnum() == AreaType.GEO && a.getCode() == null) == regionsOnly) texts.add(a.getText());
				return String.join("; ", texts);
			}
		}

		@Data
		@NoArgsConstructor
		public static class Area {
			private String type;
			private String code;
			private String text;

			@Exclude
			public AreaType getTypeAsEnum() {
				return EnumUtils.getEnum(AreaType.class, type);
			}
		}

		public enum AreaType {
			GEO, SSO_MANAGER, SURVEY_CHOICE;

			public Areas include(String text, String code) {
				return select(text, code, false);
			}

			public Areas exclude(String text, String code) {
				return select(text, code, true);
			}

			private Areas select(String text, String code, boolean exclude) {
				val area = new Area();
				area.setType(name());
				area.setText(text);
				area.setCode(code);
				val areas = new Areas();
				if (exclude) areas.setExcludes(add(null, area));
				else areas.setIncludes(add(null, area));
				return areas;
			}
		}
	}

	@Data
	@NoArgsConstructor
	public static class AddressedTo {
		private String text;
	}

	@Data
	@NoArgsConstructor
	public static class Description {
		private String text;

		public Description(String text) {
			this.text = text;
		}
	}

	@Data
	@NoArgsConstructor
	public static class Terms {
		private String receiver;
		private boolean autoClose;
		private Reward goalReward;
		private Reward minReward;

		public Map<String, Object> toMap() {
			return DataUtils.toMap(this);
		}

		public enum RewardReceiver {
			FIRST, ALL, CHOSEN
		}
	}

	@Data
	@NoArgsConstructor
	public static class Order {
		private String status;
		private ShippingInfo shippingInfo;

		public enum OrderStatus {
			NEW, CONFIRMED, SHIPPED, DELIVERED, CANCELLED
		}
	}

	/** Where the post was posted, per social network */
	@Data
	@NoArgsConstructor
	public static class Posting {
		private String postingId;
		private long postedAt;
	}

	/** What the post's answers add up to */
	@Data
	@NoArgsConstructor
	public static class Summary {
		private Survey.SurveyResult surveyResult;
		private String progressState;
	}

	public enum ProgressState {
		IN_PROGRESS, DONE
	}

	public enum DismissReason {
		NOT_INTERESTED, NOT_RELEVANT, SPAM
	}

	public enum Interaction {
		CHAT, CALL, VISIT
	}

	/**
	 * The orders a list of posts can be shown in. Each order has a key per scope: the whole
	 * stream, one list (prefixed with the list id) and one type (prefixed with the type and list
	 * code); KeyUtils computes the values, stored in the post under {@link #getSortKeyName()}.
	 */
	public enum SortKey {
		NEWEST("sortNewest"), NEWEST_IN_LIST("sortNewestList"), NEWEST_IN_TYPE("sortNewestType"),
		EXPIRING("sortExpiring"), EXPIRING_IN_LIST("sortExpiringList"), EXPIRING_IN_TYPE("sortExpiringType");

		private final String sortKeyName;

		SortKey(String sortKeyName) {
			this.sortKeyName = sortKeyName;
		}

		public String getSortKeyName() {
			return sortKeyName;
		}

		/** 0 stream, 1 list, 2 type */
		public int getScope() {
			return ordinal() % 3;
		}

		public SortKey getSortByStream() {
			return values()[ordinal() - getScope()];
		}

		public SortKey getSortByList() {
			return values()[ordinal() - getScope() + 1];
		}

		public SortKey getSortByType() {
			return values()[ordinal() - getScope() + 2];
		}
	}
}
