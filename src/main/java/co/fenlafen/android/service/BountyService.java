/*
 * Applies user actions on bounties (create, activate, pause, claim, rate, comment, like, favorite,
 * work progress and more) in one pattern. The inner Validator checks ownership, bounty state or
 * work status and throws ValidationException before anything is written. The method then writes
 * the change to the local Bounty model and to Firebase Realtime Database references, and records
 * the action with addToQueue, or reqTask where a typed result is awaited. References come from a
 * few location builders: the sent tree for my outbound bounties, the stream for inbound ones,
 * sub-card trees for sub-bounties, and company folders for shared types. Reads try the local
 * database copy first and fall back to a server fetch.
 */
package co.fenlafen.android.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.fenlafen.android.bounty.BountyUtils;
import co.fenlafen.android.model.Attachments;
import co.fenlafen.android.model.Badges;
import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.BountyChanges;
import co.fenlafen.android.model.BountyLinkResult;
import co.fenlafen.android.model.BountyResponse;
import co.fenlafen.android.model.Card;
import co.fenlafen.android.model.CardRichKey;
import co.fenlafen.android.model.Change;
import co.fenlafen.android.model.Comment;
import co.fenlafen.android.model.DistributionTargetsResult;
import co.fenlafen.android.model.EdgeApiData;
import co.fenlafen.android.model.EntityType;
import co.fenlafen.android.model.Filter;
import co.fenlafen.android.model.IdentityMode;
import co.fenlafen.android.model.ListResult;
import co.fenlafen.android.model.Lists;
import co.fenlafen.android.model.PayeeCandidates;
import co.fenlafen.android.model.PaymentSummary;
import co.fenlafen.android.model.PointCurrency;
import co.fenlafen.android.model.Points;
import co.fenlafen.android.model.RebountyResult;
import co.fenlafen.android.model.Reward;
import co.fenlafen.android.model.ShippingInfo;
import co.fenlafen.android.model.ShoppingCart;
import co.fenlafen.android.model.SocialNetwork;
import co.fenlafen.android.model.Survey;
import co.fenlafen.android.model.User;
import co.fenlafen.android.model.UserContactList;
import co.fenlafen.android.model.VideoCallInfo;
import co.fenlafen.android.util.DataUtils;
import co.fenlafen.android.util.DateUtil;
import co.fenlafen.android.util.JsonUtils;
import co.fenlafen.android.util.KeyUtils;
import co.fenlafen.android.util.MiscStringUtils;
import co.fenlafen.android.util.ObjectUtil;
import co.fenlafen.android.util.PointsUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.val;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

import static co.fenlafen.android.model.Bounty.BountyState.*;

public class BountyService extends BaseService {
	/**
	 * Package-private, so instances are made only from within this package; every collaborator is
	 * reached through the Services object passed to the base class.
	 */
	BountyService(Services services) {
		super(services);
	}

	/**
	 * Adjusts a counter under the outbound stats of a bounty given only by id. It reads the
	 * current value once, adds diff, and writes the result back. The callback receives the value
	 * that was written.
	 */
	private void adjustBountyOutboundStat(@NonNull final String bountyId, BountyUtils.BountyStatsType statsType, final int diff, final Consumer<Integer> callback) {
		val stat = getOutboundBountyStatsRef(bountyId, statsType);
		stat.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
				val integer = dataSnapshot.getValue(Integer.class);
				// A missing value counts as 0, and the result is clamped at zero. For example,
				// stored 2 with diff -1 gives 1; stored null with diff -1 gives max(-1, 0) = 0.
				val value = Math.max((integer != null ? integer : 0) + diff, 0);
				// The stats location is a Query, so getRef() is needed to reach a writable
				// DatabaseReference for the same path.
				getOutboundBountyStatsRef(bountyId, statsType)
						.getRef().setValue(value);
				// The callback may be null, as the delete path passes it; it runs only after a
				// successful read.
				if (callback != null) callback.accept(value);
			}

			@Override
			public void onCancelled(@NonNull final DatabaseError error) {
				// On a cancelled read the counter is left unchanged and the callback is not
				// called.
				Timber.e("Cannot read current count: %s", error);
			}
		});
	}

	/**
	 * Uses the locally cached comment count, not a fresh database read, and writes the same new
	 * value to every location from getBountyRefs. For example, a cached count of 4 with diff -1
	 * writes 3 to both the stream and sent copies of my active bounty.
	 */
	private void adjustCommentStat(@NonNull Bounty bounty, int diff) {
		// A bounty loaded without stats gets an empty BountyStats so the getter below has an
		// object to read.
		if (bounty.getStats() == null) bounty.setStats(new Bounty.BountyStats());
		int newValue = bounty.getStats().getCommentCount() + diff;
		bounty.getStats().setCommentCount(newValue);
		for (val ref : getBountyRefs(bounty))
			ref.child("stats/commentCount").setValue(newValue);
	}

	/**
	 * Same local-count pattern as adjustCommentStat, applied to likesCount; toggleLikedState calls
	 * it with +1 or -1.
	 */
	private void adjustLikesStat(@NonNull Bounty bounty, int diff) {
		if (bounty.getStats() == null) bounty.setStats(new Bounty.BountyStats());
		int newValue = bounty.getStats().getLikesCount() + diff;
		bounty.getStats().setLikesCount(newValue);
		for (val ref : getBountyRefs(bounty))
			ref.child("stats/likesCount").setValue(newValue);
	}

	/**
	 * Keeps the origin bounty's rebounties map in step when a rebounty is activated (add) or
	 * retracted (remove). Non-rebounties return at once. The origin is loaded through
	 * getIncomingBounty, so it may come from the local stream or from a server fetch.
	 */
	private void adjustOriginRebounties(@NonNull Bounty bounty, boolean add) {
		if (!bounty.isRebounty()) return;

		getIncomingBounty(bounty.getOriginBounty().getId(), result -> {
			val origin = result.getData();
			if (origin != null) {
				// Update the rebounties of the origin bounty
				val rebounties = origin.getRebounties();
				// If the origin carries no rebounties map, nothing is created or written.
				if (rebounties == null) return;

				if (add)
					rebounties.addOrUpdate(bounty);
				else
					rebounties.remove(bounty.getId());
				try {
					// The whole map is written back, replacing the stored rebounties node with the
					// local copy after the add or remove.
					getBountyRef(origin).child("rebounties").setValue(rebounties);
				}
				catch (ValidationException e) {
					Timber.w(e, "Oops");
				}
			}
		});
	}

	/**
	 * Pushes a ClaimSnippet under the inbound copy of the given bounty id. The push key serves
	 * both as the claim's own id and as the claimId passed to the queue, so the local snippet and
	 * the queued action refer to the same claim.
	 */
	private void claimBounty(@NonNull String bountyId) {
		val ref = getInboundBountyRef(bountyId).child("snippets/claims").push();
		val claimId = ref.getKey();
		val claim = new Bounty.ClaimSnippet();
		claim.setFrom(getServices().getUserService().getMyUser());
		claim.setClaimedAt(System.currentTimeMillis());
		claim.setClaimId(ref.getKey());
		ref.setValue(claim);

		// claimedAt is taken from the snippet, not read again from the clock, so the queued
		// timestamp equals the stored one.
		addToQueue(QueueAction.CLAIM_BOUNTY, "bountyId", bountyId, "claimId", claimId, "claimedAt", claim.getClaimedAt());
	}

	/**
	 * Server-side fetch used as the fallback for local reads; the mine flag is sent as given, and
	 * getIncomingBounty passes FALSE.
	 */
	private Task<Bounty> fetchBounty(@NonNull String bountyId, Boolean mine, Consumer<Result<Bounty>> callback) {
		return reqTask(Bounty.class, callback, QueueAction.FETCH_BOUNTY, "bountyId", bountyId, "mine", mine);
	}

	private List<DatabaseReference> getBountyRefs(@NonNull Bounty bounty) {
		val refs = new ArrayList<DatabaseReference>();
		if (!bounty.getStateAsEnum().isDraft())
			refs.add(getInboundBountyRef(bounty));
		if (isMyBounty(bounty)) {
			try {
				// A ValidationException from the outbound lookup is swallowed, so the outbound
				// copy is simply left out of the list.
				refs.add(getOutboundBountyRef(bounty));
			}
			catch (ValidationException ignored) {
			}
		}
		return refs;
	}

	/**
	 * RESPONSE comments live under the response service's comment tree; BOUNTY and every other
	 * type fall through to the bounty comments tree. A null commentId reserves a new push key, and
	 * a non-null one addresses an existing comment.
	 */
	private DatabaseReference getCommentRef(@NonNull EntityType type, @NonNull String parentId, String commentId) {
		DatabaseReference refParent;
		switch (type) {
		case RESPONSE:
			refParent = getServices().getResponseService().getBountyResponseCommentsRef(parentId);
			break;
		case BOUNTY:
		default:
			refParent = getBountyCommentsRef(parentId);
		}
		return commentId == null ? refParent.push() : refParent.child(commentId);
	}

	/**
	 * Only bounty types whose enum supplies a company sent folder are valid here; any other type
	 * throws IllegalArgumentException instead of returning null.
	 */
	private String getCompanySentFolder(Bounty.BountyType type) {
		final String folder = type.getCompanySentFolder();
		if (folder == null) throw new IllegalArgumentException("Not a company bounty: " + type);
		return folder;
	}

	/**
	 * Unlike the Bounty overload, this id-only variant always points at the top-level stream card
	 * and never at a sub-card location.
	 */
	private DatabaseReference getInboundBountyRef(@NonNull String bountyId) {
		return getStreamCardRef(bountyId).child("bounty");
	}

	/**
	 * Id-only variant: always my top-level sent card, with no sub-bounty or company-folder
	 * handling and no ownership check.
	 */
	private DatabaseReference getOutboundBountyRef(@NonNull String bountyId) {
		return getSentCardRef(bountyId).child("bounty");
	}

	@NonNull
	private DatabaseReference getSentCardRef(@NonNull String bountyId) {
		return getMySentRef().child(bountyId);
	}

	@NonNull
	private DatabaseReference getStreamCardRef(@NonNull String bountyId) {
		return getMyStreamRef().child(bountyId);
	}

	/**
	 * Survey results are kept per bounty id under the surveys path given to getDBRef.
	 */
	private DatabaseReference getSurveyRef(@NonNull String bountyId) {
		return getDBRef("/surveys/{ownerId}").child(bountyId);
	}

	private boolean isOutboundBounty(Bounty bounty) {
		return bounty.isOutbound();
	}

	/**
	 * Shared by activate, close, pause and resume. It requires the bounty to be mine and to have a
	 * non-empty id, then writes only the state field on the outbound copy. The local state changes
	 * only after the remote write has been issued, so a throw from getOutboundBountyRef leaves the
	 * local bounty unchanged.
	 */
	private void updateBountyState(@NonNull Bounty bounty, @NonNull Bounty.BountyState newState) throws ValidationException {
		val validator = new Validator(bounty, "update_state");
		validator.ensureMine();
		validator.assertTrue(StringUtils.isNotEmpty(bounty.getId()), "missing id");

		val updates = new HashMap<String, Object>();
		updates.put("state", newState.name());
		getOutboundBountyRef(bounty).updateChildren(updates);

		bounty.setState(newState.name());
	}

	/**
	 * Priority is set on the sent card, one level above the bounty node, so priority-ordered sent
	 * queries such as getMySentCards reflect the change.
	 */
	private void updatePriority(@NonNull Bounty bounty) {
		getSentCardRef(bounty.getId()).setPriority(KeyUtils.getPriority(bounty));
	}

	/**
	 * With no keys given, the empty varargs array is passed to KeyUtils.getSortKeys as is. A
	 * failure to resolve the bounty's ref is only logged, so callers go on without updated sort
	 * keys.
	 */
	private void updateSortKeys(@NonNull Bounty bounty, Bounty.SortKey... keys) {
		val keyInfo = KeyUtils.BountyKeyInfo.forBounty(bounty);
		try {
			getBountyRef(bounty).updateChildren(KeyUtils.getSortKeys(keyInfo, keys));
		}
		catch (ValidationException ex) {
			Timber.w(ex, "Cannot update sort keys for: %s", bounty.getId());
		}
	}

	/**
	 * The accepted status and time are written to the participant's work entry under the outbound
	 * participants map. The local bounty object is not changed; the new Work object exists only to
	 * build the update values.
	 */
	public void acceptParticipantToBounty(@NonNull Bounty bounty, User participant) throws ValidationException {
		val validator = new Validator(bounty, "accept_participant");
		validator.ensureMine();
		validator.ensureState(ACTIVE, PAUSED);

		val work = new Bounty.Work();
		work.setStatus(Bounty.Work.Status.ACCEPTED.toString());
		work.setAcceptedAt(System.currentTimeMillis());

		val updates = new HashMap<String, Object>();
		updates.put("status", work.getStatus());
		updates.put("acceptedAt", work.getAcceptedAt());

		getOutboundBountyRef(bounty).child("participants/map").child(participant.getId()).child("work").updateChildren(updates);
		addToQueue(QueueAction.ACCEPT_PARTICIPANT, "bountyId", bounty.getId(), "participantId", participant.getId());
	}

	/**
	 * Allowed from DRAFT or RETRACTED. The steps run in order: register with the origin's
	 * rebounties, reset createdAt to the activation time, set ACTIVE, then recompute priority and
	 * sort keys so that both see the new createdAt and state.
	 */
	public void activateBounty(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "activate");
		validator.ensureMine();
		validator.ensureState(DRAFT, RETRACTED);

		adjustOriginRebounties(bounty, true);

		// createdAt is set on activation
		bounty.setCreatedAt(System.currentTimeMillis());
		getBountyRef(bounty).child("createdAt").setValue(bounty.getCreatedAt());

		updateBountyState(bounty, ACTIVE);
		updatePriority(bounty);
		updateSortKeys(bounty);

		addToQueue(QueueAction.ACTIVATE_BOUNTY, "bountyId", bounty.getId(), "bountyType", bounty.getType());
	}

	public void addComment(@NonNull Bounty bounty, Comment comment) {
		addComment(bounty, comment, 0);
	}

	/**
	 * A positive starValue attaches a RATING reward of that many points to the comment; zero or a
	 * negative value attaches none.
	 */
	public void addComment(@NonNull Bounty bounty, Comment comment, int starValue) {
		comment.setCommentType(EntityType.BOUNTY.toString());
		comment.setEntityId(bounty.getId());
		comment.setAuthor(bounty.getMyself());
		if (starValue > 0)
			comment.setReward(Reward.valueOf(new Points(starValue, PointCurrency.RATING)));
		addCommentInternal(comment);
	}

	/**
	 * updateIdentity runs before the write so the stored comment carries the identity settings.
	 * The push key is assigned to the comment before setValue, so the stored record and the queued
	 * action carry the same id.
	 */
	void addCommentInternal(@NonNull Comment comment) {
		updateIdentity(comment);
		val ref = getCommentRef(comment.getEntityTypeAsEnum(), comment.getEntityId(), null);
		comment.setId(ref.getKey());
		ref.setValue(comment, KeyUtils.getPriority(comment));
		addToQueue(QueueAction.ADD_COMMENT, "commentId", comment.getId(), "comment", comment);
	}

	/**
	 * Only bounties stored in Firebase get the local favoritedAt write and a favorites card; the
	 * queue action is added in every case with the same timestamp.
	 */
	public void addToFavorites(Bounty bounty) throws ValidationException {
		val now = System.currentTimeMillis();
		if (bounty.isStoredInFirebase()) {
			bounty.setFavoritedAt(now);
			getBountyRef(bounty).child("favoritedAt").setValue(now);

			val card = new CardRichKey();
			card.setCardType(Card.CardType.BOUNTY.toString());
			if (bounty.getCreator() != null) card.setCreatorId(bounty.getCreator().getId());
			card.setBountyId(bounty.getId());
			card.setListId(bounty.getListId());
			card.setOutbound(bounty.isOutbound());

			// When the bounty's list resolves to an effective custom list, its user and company
			// special markers are copied onto the card; otherwise they stay unset.
			if (bounty.getListId() != null) {
				val list = getServices().getUserService().getSettings().getEffectiveCustomList(bounty.getListId());

				if (list != null) {
					card.setUserSpecial(list.getUserSpecial());
					card.setCompanySpecial(list.getCompanySpecial());
				}
			}

			// The favorites entry's priority is derived from the favorite time, so the favorites
			// list orders by when each item was added.
			val priority = KeyUtils.getFavoritePriority(now);
			getServices().getUserService().getMyFavorites().child(bounty.getId()).setValue(card, priority);
		}

		addToQueue(QueueAction.ADD_FAVORITE, "bountyId", bounty.getId(), "favoritedAt", now);
	}

	public Task<EdgeApiData.AnswerCallResult> answerCall(@NonNull Bounty bounty, String roomId, @NonNull Consumer<Result<EdgeApiData.AnswerCallResult>> callback) throws ValidationException {
		final Validator validator = new Validator(bounty, "answer-call");
		validator.ensureNotMine();

		return addConsumer(toTask(getServices().getEdgeAPI().answerCall(bounty.getId(), roomId)), callback);
	}

	/**
	 * Requires an ACTIVE bounty with work status NONE, and a bounty with no Work object counts as
	 * NONE. Only status and appliedAt are written, so other work fields already stored stay as
	 * they are.
	 */
	public void applyAsParticipantToBounty(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "apply_as_participant");
		validator.ensureNotMine();
		validator.ensureState(ACTIVE);
		validator.ensureWorkStatus(Bounty.Work.Status.NONE);

		if (bounty.getWork() == null) bounty.setWork(new Bounty.Work());
		val work = bounty.getWork();
		work.setStatus(Bounty.Work.Status.APPLIED.toString());
		work.setAppliedAt(System.currentTimeMillis());

		val updates = new HashMap<String, Object>();
		updates.put("status", work.getStatus());
		updates.put("appliedAt", work.getAppliedAt());

		getInboundBountyRef(bounty).child("work").updateChildren(updates);
		addToQueue(QueueAction.APPLY_BOUNTY, "bountyId", bounty.getId());
	}

	/**
	 * Checks only the PENDING state, with no ownership check, and writes nothing locally before
	 * queuing.
	 */
	public void approveBounty(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "approve");
		validator.ensureState(PENDING);
		addToQueue(QueueAction.APPROVE_BOUNTY, "bountyId", bounty.getId());
	}

	/**
	 * Sets ARCHIVED directly rather than through updateBountyState, so there is no id check and no
	 * priority update; only the outbound copy's state node is written.
	 */
	public void archiveBounty(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "archive");
		validator.ensureMine();
		validator.ensureState(ACTIVE, PAUSED, CLOSED);

		val bountyId = bounty.getId();
		bounty.setState(ARCHIVED.name());
		getOutboundBountyRef(bounty).child("state").setValue(bounty.getState());

		addToQueue(QueueAction.ARCHIVE_BOUNTY, "bountyId", bountyId);
	}

	public void cancelCall(@NonNull Bounty bounty, @NonNull String roomId, @NonNull VideoCallInfo.CancelCallMethod method) {
		addToQueue(QueueAction.CANCEL_CALL, "bountyId", bounty.getId(), "roomId", roomId, "method", method.name());
	}

	/**
	 * Removes the claim both from the local snippets (when present) and from the inbound copy,
	 * then queues the cancellation with the same claim id.
	 */
	public void cancelClaim(@NonNull Bounty bounty, @NonNull Bounty.ClaimSnippet claim) throws ValidationException {
		val validator = new Validator(bounty, "claim-cancel");
		validator.ensureNotMine();

		if (bounty.getSnippets() != null) {
			bounty.getSnippets().cancelClaim(claim.getClaimId());
		}

		getInboundBountyRef(bounty).child("snippets/claims").child(claim.getClaimId()).removeValue();
		addToQueue(QueueAction.CANCEL_CLAIM, "bountyId", bounty.getId(), "claimId", claim.getClaimId());
	}

	/**
	 * No validator runs here; getBountyRef still throws for an outbound bounty that is not mine.
	 * The remote write comes before the local update.
	 */
	public void changeBountyRatingValue(@NonNull Bounty bounty, int starPointsValue) throws ValidationException {
		getBountyRef(bounty).child("rating").child("starPointsValue").setValue(starPointsValue);
		PointsUtils.setStarPointsValue(bounty, starPointsValue);
		addToQueue(QueueAction.CHANGE_BOUNTY_RATING_VALUE, "bountyId", bounty.getId(), "starPointsValue", starPointsValue);
	}

	/**
	 * Matches comments whose creator id equals my user id. A cancelled read is reported as false,
	 * so false means either no comment was found or the read failed.
	 */
	public void checkIfCommentedOnBounty(@NonNull String bountyId, final Consumer<Boolean> onCompletion) {
		getBountyCommentsRef(bountyId).orderByChild("creator/id").equalTo(getMyUserId())
			.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onCancelled(@NonNull DatabaseError error) {
					onCompletion.accept(false);
				}

				@Override
				public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
					onCompletion.accept(dataSnapshot.exists());
				}
			});
	}

	/**
	 * Claims must come from someone other than the creator, while the bounty is ACTIVE, PAUSED or
	 * CLOSED.
	 */
	public void claimBounty(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "claim");
		validator.ensureNotMine();
		validator.ensureState(ACTIVE, PAUSED, CLOSED);
		claimBounty(bounty.getId());
	}

	/**
	 * Claims the origin bounty of my own rebounty; a bounty without an origin fails the assertion
	 * before anything is written.
	 */
	public void claimBountyUp(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "claimup");
		validator.ensureMine();
		validator.ensureState(ACTIVE, PAUSED, CLOSED);

		validator.assertTrue(bounty.getOriginBounty() != null, "missing parent");
		claimBounty(bounty.getOriginBounty().getId());
	}

	/**
	 * Goes through updateBountyState, so the bounty must also have a non-empty id.
	 */
	public void closeBounty(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "close");
		validator.ensureMine();
		validator.ensureState(ACTIVE, PAUSED);

		updateBountyState(bounty, CLOSED);
		addToQueue(QueueAction.CLOSE_BOUNTY, "bountyId", bounty.getId());
	}

	/**
	 * Without an id a new push key under the outbound location is reserved and assigned to the
	 * bounty. With an id, the existing outbound card reference is reused, which throws when the
	 * bounty is not mine.
	 */
	public Task<Void> createBounty(@NonNull Bounty bounty) throws ValidationException {
		// getParent() climbs from the bounty node to its card, the same level that setupNewBounty
		// returns, so both branches hand the overload a card-level reference.
		return createBounty(
			bounty.getId() == null ? setupNewBounty(bounty) : getOutboundBountyRef(bounty).getParent(),
			bounty);
	}

	/**
	 * Writes a draft at the given card reference as a map under the key "bounty", so the record
	 * lands at ref/bounty. The bounty is forced to outbound and DRAFT whatever its incoming state,
	 * and a createdAt of 0 is treated as unset and filled with the current time for both createdAt
	 * and updatedAt.
	 */
	public Task<Void> createBounty(@NonNull DatabaseReference ref, @NonNull Bounty bounty) {
		bounty.setOutbound(true);
		if (bounty.getCreatedAt() == 0) {
			val now = System.currentTimeMillis();
			bounty.setCreatedAt(now);
			bounty.setUpdatedAt(now);
		}

		if (bounty.getAgentInfo() == null) bounty.setAgentInfo(new Bounty.AgentInfo());
		bounty.getAgentInfo().setCreatedOn(getServices().getAgent());

		updateIdentity(bounty);
		bounty.setOwner(getServices().getUserService().getMyOwner());

		bounty.setState(DRAFT.name());
		val arguments = new HashMap<String, Object>();
		arguments.put("bounty", bounty);

		// metaInfo is detached while setValue serializes the bounty, so it is not stored, and it
		// is put back right after so the caller's object keeps it.
		val meta = bounty.getMetaInfo();
		bounty.setMetaInfo(null);

		val task = ref.setValue(arguments, KeyUtils.getOutboundPriority(bounty));

		bounty.setMetaInfo(meta);
		// Runs after the main write: updateBountyTimestamp sets updatedAt and recomputes the sent
		// card priority.
		updateBountyTimestamp(bounty, System.currentTimeMillis());

		updateSortKeys(bounty);

		// For a sub-bounty, the parent's SUBBOUNTIES counter is incremented and its new value sets
		// this child's order key.
		if (bounty.isSubBounty()) {
			adjustBountyOutboundStat(bounty.getParentBounty().getId(), BountyUtils.BountyStatsType.SUBBOUNTIES, 1, count -> {
				// The index is the negated count minus one. For example, the first sub-bounty sees
				// count 1 and gets index 0, and the third sees count 3 and gets index -2.
				String sortKey = KeyUtils.getParentOrderSortKey(bounty.getParentBounty().getId(), -(count - 1));
				ref.child("bounty").child("orderInParentSortKey").setValue(sortKey);
			});
		}

		// The returned task covers only the main setValue, not the sort-key, priority or
		// sub-bounty counter writes that follow.
		return task;
	}

	/**
	 * Share links are created only for ACTIVE or CLOSED bounties.
	 */
	public Task<EdgeApiData.ShareLinkResult> createShareLink(@NonNull Bounty bounty, @NonNull Consumer<Result<EdgeApiData.ShareLinkResult>> callback) throws ValidationException {
		val validator = new Validator(bounty, "share-link");
		validator.ensureState(ACTIVE, CLOSED);

		return addConsumer(toTask(getServices().getEdgeAPI().createShareLink(bounty.getId())), callback);
	}

	public void decreaseCommentStat(@NonNull Bounty bounty) {
		adjustCommentStat(bounty, -1);
	}

	public void decreaseLikesStat(@NonNull Bounty bounty) {
		adjustLikesStat(bounty, -1);
	}

	/**
	 * Removes the comment at its existing id and queues the deletion; the bounty's comment count
	 * is not touched here.
	 */
	public void deleteComment(@NonNull Comment comment) {
		getCommentRef(comment.getEntityTypeAsEnum(), comment.getEntityId(), comment.getId()).removeValue();
		addToQueue(QueueAction.DELETE_COMMENT, "commentId", comment.getId());
	}

	/**
	 * Allowed only in states where the bounty is not live (NONE, DRAFT, REJECTED, RETRACTED,
	 * ARCHIVED). The outbound copy is removed, and the parent's SUBBOUNTIES counter is
	 * decremented, clamped at zero by adjustBountyOutboundStat.
	 */
	public void deleteMyBounty(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "delete");
		validator.ensureMine();
		validator.ensureState(NONE, DRAFT, REJECTED, RETRACTED, ARCHIVED);

		getOutboundBountyRef(bounty).removeValue();
		addToQueue(QueueAction.DELETE_BOUNTY, "bountyId", bounty.getId());

		if (bounty.getParentBounty() != null && StringUtils.isNotEmpty(bounty.getParentBounty().getId())) {
			adjustBountyOutboundStat(bounty.getParentBounty().getId(), BountyUtils.BountyStatsType.SUBBOUNTIES, -1, null);
		}
	}

	/**
	 * Applied to every copy from getBountyRefs. An empty or null id removes the whole category
	 * node rather than one snippet.
	 */
	public void deleteSnippet(@NonNull Bounty bounty, @NonNull String category, String id) {
		for (final DatabaseReference ref : getBountyRefs(bounty)) {
			DatabaseReference snippetRef = ref.child("snippets").child(category);
			if (StringUtils.isNotEmpty(id))
				snippetRef = snippetRef.child(id);
			snippetRef.removeValue();
		}
	}

	public void dismissBounty(@NonNull Bounty bounty, @NonNull Bounty.DismissReason reason) throws ValidationException {
		final String bountyId = bounty.getId();
		Timber.d("Dismiss bounty %s", bountyId);

		val validator = new Validator(bounty, "dismiss");
		validator.ensureNotMine();

		val ref = getMyStreamRef().child(bountyId);
		val updates = new HashMap<String, Object>();
		updates.put("dismissedAt", System.currentTimeMillis());
		updates.put("sortKey", "XX." + bountyId);
		ref.updateChildren(updates);
		addToQueue(QueueAction.DISMISS_BOUNTY, "bountyId", bountyId, "reason", reason.name());
	}

	/**
	 * Dropping off is allowed from any active work status (APPLIED through COMPLETED) while the
	 * bounty is ACTIVE or PAUSED; the reason goes only to the queue.
	 */
	public void dropOffBounty(@NonNull Bounty bounty, String reason) throws ValidationException {
		val validator = new Validator(bounty, "dropoff");
		validator.ensureNotMine();
		validator.ensureState(ACTIVE, PAUSED);
		validator.ensureWorkStatus(Bounty.Work.Status.APPLIED, Bounty.Work.Status.ACCEPTED, Bounty.Work.Status.WORKING,
				Bounty.Work.Status.PAUSED, Bounty.Work.Status.COMPLETED);

		if (bounty.getWork() == null) bounty.setWork(new Bounty.Work());
		val work = bounty.getWork();
		work.setStatus(Bounty.Work.Status.DROPPED.toString());
		work.setDroppedOffAt(System.currentTimeMillis());

		val updates = new HashMap<String, Object>();
		updates.put("status", work.getStatus());
		updates.put("droppedOffAt", work.getDroppedOffAt());

		getInboundBountyRef(bounty).child("work").updateChildren(updates);
		addToQueue(QueueAction.DROPOFF_BOUNTY, "bountyId", bounty.getId(), "reason", reason);
	}

	/**
	 * Only text and editedAt are written, leaving the author and other fields untouched. The
	 * priority is recomputed after editedAt is set, so it sees the new edit time.
	 */
	public void editComment(@NonNull Comment comment) {
		val ref = getCommentRef(comment.getEntityTypeAsEnum(), comment.getEntityId(), comment.getId());
		comment.setEditedAt(System.currentTimeMillis());

		val updates = new HashMap<String, Object>();
		updates.put("text", comment.getText());
		updates.put("editedAt", comment.getEditedAt());
		ref.updateChildren(updates);
		ref.setPriority(KeyUtils.getPriority(comment));

		addToQueue(QueueAction.EDIT_COMMENT, "commentId", comment.getId(), "text", comment.getText(),
				"editedAt", comment.getEditedAt(), "identityType", IdentityMode.getIdentityTypeAsEnum(comment));
	}

	@NonNull
	public Query getBountiesQuery(@NonNull Lists.ListDef listDef, @NonNull Bounty.SortKey sortBy) {
		if (listDef.isStream())
			return getBountiesStreamSortedBy(sortBy.getSortByList());
		if (listDef.isFavorites())
			return getServices().getUserService().getMyFavorites();
		if (listDef.isSpecial())
			return getBountiesStreamBySpecialList(listDef);
		if (listDef.isEffectiveFilterByType())
			return getBountiesStreamByTypeSortedBy(listDef, sortBy);
		if (listDef.isWebview())
			throw new IllegalArgumentException("Cannot query FB for a webview");

		return getBountiesStreamByListIdSortedBy(listDef.getId(), sortBy);
	}

	@NonNull
	public Query getBountiesStreamByListIdSortedBy(@NonNull String listId, @NonNull Bounty.SortKey sortBy) {
		val startName = listId + "-";
		val endName = startName + "\uf8ff";
		val orderByField = "bounty/" + sortBy.getSortByList().getSortKeyName();
		return getMyStreamRef().orderByChild(orderByField).startAt(startName).endAt(endName);
	}

	@NonNull
	public Query getBountiesStreamBySpecialList(@NonNull Lists.ListDef list) {
		// A list that is not special is rejected. A user special takes precedence; the company
		// special is used only when the user special is null.
		if (!list.isSpecial()) throw new IllegalArgumentException();

		Query query;

		val mySpecial = list.getEffectiveUserSpecial();
		if (mySpecial != null)
			query = getMySpecialsRef().child(mySpecial);
		else {
			val companySpecial = list.getEffectiveCompanySpecial();
			query = getCompanySpecialsRef().child(companySpecial);
		}

		return query.orderByPriority();
	}

	@NonNull
	public Query getBountiesStreamByTypeSortedBy(@NonNull Lists.ListDef list, @NonNull Bounty.SortKey sortBy) {
		// Same prefix-range technique as the list query, with the prefix stitched from the
		// filter's bounty type and the list's effective code, ordered by the type sort key.
		val startName = KeyUtils.KeyTuple.stitchParts(list.getFilterBountyTypeAsEnum().toString(), list.getEffectiveCode());
		val endName = startName + "\uf8ff";
		val orderByField = "bounty/" + sortBy.getSortByType().getSortKeyName();
		return getMyStreamRef().orderByChild(orderByField).startAt(startName).endAt(endName);
	}

	public Query getBountiesStreamSortedBy(@NonNull Bounty.SortKey sortBy) {
		val orderBy = "bounty/" + sortBy.getSortByStream().getSortKeyName();
		return getMyStreamRef().orderByChild(orderBy);
	}

	/** Returns my outgoing bounty or, failing that, the incoming one */
	public Task<Bounty> getBountyAny(@NonNull final String bountyId, Consumer<Result<Bounty>> callback) {
		val task = new TaskCompletionSource<Bounty>();

		// First try outgoing bounty
		getOutgoingBounty(bountyId, outgoingResult -> {
			// A missing or failed outgoing read both fall through to the incoming lookup. An
			// incoming result without an error completes the task, even when its data is null.
			if (outgoingResult.hasData()) {
				task.setResult(outgoingResult.getData());
			}
			else {
				// Otherwise, try getting incoming one
				getIncomingBounty(bountyId, incomingResult -> {
					if (incomingResult.isError()) {
						task.setException(incomingResult.getError().getException());
					}
					else {
						task.setResult(incomingResult.getData());
					}
				});
			}
		});

		return addConsumer(task.getTask(), callback);
	}

	@NonNull
	public Query getBountyCommentsQuery(@NonNull String bountyId) {
		// Comments are returned in priority order, the priority that addCommentInternal and
		// editComment set.
		return getBountyCommentsRef(bountyId).orderByPriority();
	}

	public DatabaseReference getBountyCommentsRef(@NonNull String bountyId) {
		return getCommentsRef().child("bounties").child(bountyId);
	}

	public Task<BountyLinkResult> getBountyLink(@NonNull Bounty bounty, @NonNull Consumer<Result<BountyLinkResult>> callback) throws ValidationException {
		val validator = new Validator(bounty, "create_link");
		validator.ensureMine();

		return reqTask(BountyLinkResult.class, callback, QueueAction.CREATE_BOUNTY_LINK, "bountyId", bounty.getId());
	}

	/**
	 * The bounty's outbound flag alone picks the location; only the outbound branch can throw,
	 * when the bounty belongs to another user and is not company-shared.
	 */
	public DatabaseReference getBountyRef(@NonNull Bounty bounty) throws ValidationException {
		if (isOutboundBounty(bounty))
			return getOutboundBountyRef(bounty);

		return getInboundBountyRef(bounty);
	}

	/**
	 * Children are ordered by orderInParentSortKey, the key set by createBounty and
	 * updateOrderInParent.
	 */
	public Query getBountySubbounties(@NonNull Bounty bounty) {
		DatabaseReference ref = bounty.isOutbound() ? getOutboundSubbounties(bounty) : getInboundSubbounties(bounty);
		return ref.orderByChild("bounty/orderInParentSortKey");
	}

	public DatabaseReference getCompanyOrderRef(@NonNull Bounty bounty) {
		return getCompanySpecialRef(Bounty.BountyType.ORDER).child(bounty.getId()).child("bounty");
	}

	public DatabaseReference getCompanySpecialRef(Bounty.BountyType type) {
		return getCompanySpecialsRef().child(getCompanySentFolder(type));
	}

	public DatabaseReference getCompanySpecialsRef() {
		return getDBRef("companySpecials/{ownerId}");
	}

	public DatabaseReference getCompanySubCardsRef() {
		return getDBRef("companySubCards/{ownerId}");
	}

	/**
	 * Deals are read from my specials under "deals", keyed by bounty id.
	 */
	public Task<Bounty> getDealBounty(@NonNull String bountyId, @NonNull Consumer<Result<Bounty>> callback) {
		val ref = getMyDealsRef().child(bountyId).child("bounty");
		return addConsumer(getAsync(ref, Bounty.class), callback);
	}

	public DatabaseReference getInboundBountyRef(@NonNull Bounty bounty) {
		return getInboundCardRef(bounty).child("bounty");
	}

	/**
	 * A sub-bounty's inbound card is nested under its parent's id in my sub-cards tree; any other
	 * bounty lives directly in my stream.
	 */
	public DatabaseReference getInboundCardRef(@NonNull Bounty bounty) {
		return bounty.isSubBounty()
			? getMySubCardsRef().child(bounty.getParentBounty().getId()).child(bounty.getId())
			: getStreamCardRef(bounty.getId());
	}

	public DatabaseReference getInboundSubbounties(@NonNull Bounty bounty) {
		// Company-shared bounties keep their inbound sub-cards in the company tree, the others in
		// my own.
		return (isSharedWithCompany(bounty) ? getCompanySubCardsRef() : getMySubCardsRef()).child(bounty.getId());
	}

	/**
	 * Reads the inbound copy first. Only hasData is checked, so both a missing record and a read
	 * error fall back to fetchBounty with mine=false, and the task ends with the fetch's data or
	 * exception.
	 */
	public Task<Bounty> getIncomingBounty(@NonNull final String bountyId, Consumer<Result<Bounty>> callback) {
		val task = new TaskCompletionSource<Bounty>();
		val ref = getInboundBountyRef(bountyId);
		addConsumer(getAsync(ref, Bounty.class), result -> {
			if (result.hasData()) {
				task.setResult(result.getData());
			}
			else {
				// Otherwise fetch it from the server
				fetchBounty(bountyId, Boolean.FALSE, fetchResult -> {
					if (fetchResult.isError()) {
						task.setException(fetchResult.getError().getException());
					}
					else {
						task.setResult(fetchResult.getData());
					}
				});
			}
		});

		return addConsumer(task.getTask(), callback);
	}

	/**
	 * Builds key/value arguments and flattens them into an array for the GET_LIST request. Filter
	 * fields are merged with putAll, so a filter field with the same name as listId, query, start
	 * or length replaces that value.
	 */
	public Task<ListResult> getList(@NonNull String listId, String query, @Nullable Filter filter, int start, int length, Consumer<Result<ListResult>> callback) {
		val arguments = ObjectUtil.toMap("listId", listId, "query", query, "start", start, "length", length);
		if (filter != null) {
			Map<String, Object> map = DataUtils.toMap(filter);
			// Extras are sent as one JSON string, and only when the map is present and non-empty.
			if (filter.getExtras() != null && !filter.getExtras().isEmpty()) {
				map.put("extras", JsonUtils.toJson(filter.getExtras()));
			}
			arguments.putAll(map);
		}

		val array = ObjectUtil.toArray(arguments);
		Timber.d("getList params: [%s]", MiscStringUtils.join(array, ", "));

		return reqTask(ListResult.class, callback, QueueAction.GET_LIST, array);
	}

	public DatabaseReference getMyDealsRef() {
		return getMySpecialsRef().child("deals");
	}

	public DatabaseReference getMyOrderRef(@NonNull Bounty bounty) {
		return getMyOrdersRef().child(bounty.getId()).child("bounty");
	}

	public DatabaseReference getMyOrdersRef() {
		return getMySpecialsRef().child("orders");
	}

	/**
	 * Drafts and posted bounties are priority ranges over my sent cards whose bounds differ only
	 * in their third segment; responses are sent entries with no bounty child; news and banners
	 * read the company folders for those types.
	 */
	public Query getMySentByType(@NonNull final BountyService.SentType type) {
		switch (type) {
		case MY_DRAFTS:
			return getMySentCards().startAt("NN-GG-GN-00000000000000000-A").endAt("NN-GG-GN-FFFFFFFFFFFFFFFFF-A");
		case MY_RESPONSES:
			return getMySentRef().orderByChild("bounty").equalTo(null);
		case NEWS:
			return getCompanySentRef(getCompanySentFolder(Bounty.BountyType.NEWS));
		case BANNERS:
			return getCompanySentRef(getCompanySentFolder(Bounty.BountyType.BANNER));
		case POSTED: default:
			return getMySentCards().startAt("NN-GG-NN-00000000000000000-A").endAt("NN-GG-NN-FFFFFFFFFFFFFFFFF-A");
		}
	}

	public Query getMySentCards() {
		return getMySentRef().orderByPriority();
	}

	public DatabaseReference getMySpecialsRef() {
		return getDBRef("userSpecials/{userId}");
	}

	public DatabaseReference getMyStreamRef() {
		return getDBRef("userStreams/{userId}");
	}

	public DatabaseReference getMySubCardsRef() {
		return getDBRef("userSubCards/{userId}");
	}

	public DatabaseReference getOrderRef(@NonNull Bounty bounty) {
		return isMyBounty(bounty) ? getMyOrderRef(bounty) : getCompanyOrderRef(bounty);
	}

	/**
	 * Throws only when the bounty is not company-shared, has a known creator, and that creator's
	 * id differs from mine. A bounty with a null creator passes the check.
	 */
	public DatabaseReference getOutboundBountyRef(@NonNull Bounty bounty) throws ValidationException {
		if (!isSharedWithCompany(bounty) && bounty.getCreator() != null && !StringUtils.equals(bounty.getCreator().getId(), getMyUserIdOpt())) {
			throw new ValidationException("Not my bounty: " + bounty.getId() + ": my id=" + getMyUserIdOpt() + ", creator=" + bounty.getCreator());
		}
		return getOutboundRef(bounty)
			.child(bounty.getId()).child("bounty");
	}

	/**
	 * The stats child for the given type, under my top-level sent card for that id.
	 */
	public Query getOutboundBountyStatsRef(@NonNull String bountyId, BountyUtils.BountyStatsType statsType) {
		return getOutboundBountyRef(bountyId)
			.child("stats")
			.child(statsType.fieldName);
	}

	public DatabaseReference getOutboundCompanySharedBountyRef(@NonNull Bounty.BountyType type, @NonNull String bountyId) {
		return getCompanySentRef(getCompanySentFolder(type)).child(bountyId).child("bounty");
	}

	/**
	 * A sub-bounty's location is its parent's folder in the sent sub-cards tree (company or mine).
	 * Otherwise company-shared types use the company folder for their type, and the rest use my
	 * sent tree.
	 */
	public DatabaseReference getOutboundRef(@NonNull Bounty bounty) {
		if (bounty.isSubBounty()) {
			DatabaseReference subCardsRef = isSharedWithCompany(bounty) ? getCompanySentSubsRef() : getMySentSubsRef();
			return subCardsRef.child(bounty.getParentBounty().getId());
		}

		return isSharedWithCompany(bounty)
			? getCompanySentRef(getCompanySentFolder(bounty.getTypeAsEnum()))
			: getMySentRef();
	}

	public DatabaseReference getOutboundSubbounties(@NonNull Bounty bounty) {
		return (isSharedWithCompany(bounty) ? getCompanySentSubsRef() : getMySentSubsRef()).child(bounty.getId());
	}

	/**
	 * The outbound flag is set on the loaded bounty so later getBountyRef calls resolve to the
	 * sent copy. The callback runs for every result, with or without data.
	 */
	public Task<Bounty> getOutgoingBounty(@NonNull String bountyId, @NonNull Consumer<Result<Bounty>> callback) {
		val ref = getOutboundBountyRef(bountyId);
		return addConsumer(getAsync(ref, Bounty.class), result -> {
			if (result.hasData()) {
				result.getData().setOutbound(true);
			}
			callback.accept(result);
		});
	}

	public DatabaseReference getPromotionRef(String promoteId) {
		return getPromotionsRef().child(promoteId);
	}

	public DatabaseReference getPromotionsRef() {
		return getDBRef("promotionalOffers");
	}

	public DatabaseReference getSubOrdersRef(@NonNull Bounty parentOrder) {
		return (isMyBounty(parentOrder) ? getMySubCardsRef() : getCompanySubCardsRef()).child(parentOrder.getId());
	}

	public Task<Survey.SurveyResult> getSurveyResult(@NonNull String bountyId, Consumer<Result<Survey.SurveyResult>> callback) {
		val ref = getSurveyRef(bountyId);
		return addConsumer(getAsync(ref, Survey.SurveyResult.class), callback);
	}

	public void increaseCommentStat(@NonNull Bounty bounty) {
		adjustCommentStat(bounty, 1);
	}

	public void increaseLikesStat(@NonNull Bounty bounty) {
		adjustLikesStat(bounty, 1);
	}

	public Task<PaymentSummary> invoiceBounty(@NonNull Bounty bounty, @Nullable BountyResponse response, @NonNull Consumer<Result<PaymentSummary>> callback) {
		// A null response sends a null responseId.
		return reqTask(PaymentSummary.class, callback, QueueAction.INVOICE_BOUNTY, "bountyId", bounty.getId(), "responseId", response != null ? response.getId() : null);
	}

	boolean isMyBounty(Bounty bounty) {
		return getServices().getUserService().isMe(bounty.getCreator());
	}

	/**
	 * Only types that define a company sent folder can be shared. Among them, an ORDER is shared
	 * only when someone else created it, and every other such type is always shared. A type
	 * without a folder returns false.
	 */
	public boolean isSharedWithCompany(Bounty bounty) {
		val type = bounty.getTypeAsEnum();
		if (type.getCompanySentFolder() == null) return false;
		switch (type) {
		case ORDER:
			return !isMyBounty(bounty);
		default:
			return true;
		}
	}

	/**
	 * Applies the same sync flag to my sent, sent sub-cards and stream trees.
	 */
	void keepSynced(boolean sync) {
		getMySentRef().keepSynced(sync);
		getMySentSubsRef().keepSynced(sync);
		getMyStreamRef().keepSynced(sync);
	}

	public Task<DistributionTargetsResult> listDistributionTargets(String bountyId, String bountyType, Consumer<Result<DistributionTargetsResult>> callback) {
		return reqTask(DistributionTargetsResult.class, callback, QueueAction.LIST_BOUNTY_DISTRIBUTION_TARGETS, "bountyId", bountyId, "bountyType", bountyType);
	}

	public Task<PayeeCandidates> listPayeeCandidates(@NonNull String bountyId, Consumer<Result<PayeeCandidates>> callback) {
		return reqTask(PayeeCandidates.class, callback, QueueAction.LIST_BOUNTY_PAYEE_CANDIDATES, "bountyId", bountyId);
	}

	/**
	 * Sends only a status change from the current order status to SHIPPED through UPDATE_BOUNTY;
	 * nothing is written locally. The bounty must have an order, because its status is read
	 * directly.
	 */
	public void markAsShipped(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "mark-as-shipped");
		validator.ensureNotMine();
		validator.ensureState(ACTIVE, PAUSED);

		val updates = new HashMap<String, Object>();

		val changes = new BountyChanges.OrderChanges();
		val statusChanges = new BountyChanges.Changes<String>();
		statusChanges.setOldValue(bounty.getOrder().getStatus());
		statusChanges.setNewValue(Bounty.Order.OrderStatus.SHIPPED.name());
		changes.setStatus(statusChanges);

		updates.put("order", changes);

		addToQueue(QueueAction.UPDATE_BOUNTY, "bountyId", bounty.getId(), "changes", updates);
	}

	/**
	 * addInteraction returns false when the interaction changes nothing; then the early return
	 * skips the write. Otherwise the whole interactions collection replaces the stored one.
	 */
	public void markBountyInteraction(@NonNull Bounty bounty, @NonNull Bounty.Interaction interaction) throws ValidationException {
		val validator = new Validator(bounty, "mark_interaction");
		if (!bounty.addInteraction(interaction)) return; // hasn't changed anything
		getBountyRef(bounty).child("interactions").setValue(bounty.getInteractions());
	}

	/**
	 * The list change is local plus sort keys; the list id and code themselves reach the server
	 * only through the queue.
	 */
	public void moveBountyToList(@NonNull Bounty bounty, @NonNull Lists.ListDef pushToList) {
		bounty.setListDef(pushToList);
		updateSortKeys(bounty);

		addToQueue(QueueAction.MOVE_BOUNTY_TO_LIST,
			"bountyId", bounty.getId(), "listId", pushToList.getId(), "listCode", pushToList.getEffectiveCode());
	}

	/**
	 * Negotiation applies only to ACTIVE bounties of type ORDER; isAccept is forwarded unchanged.
	 */
	public void negotiateBounty(@NonNull Bounty bounty, boolean isAccept) throws ValidationException {
		Validator validator = new Validator(bounty, "negotiate");
		validator.ensureState(ACTIVE);
		validator.assertTrue(bounty.getTypeAsEnum() == Bounty.BountyType.ORDER, "Must be order");
		addToQueue(QueueAction.NEGOTIATE_BOUNTY, "bountyId", bounty.getId(), "accept", isAccept);
	}

	/**
	 * Only a recipient of a PAUSED bounty can ask to be notified on resume.
	 */
	public void notifyUserOnBountyResume(@NonNull Bounty bounty, boolean isToNotify) throws ValidationException {
		val validator = new Validator(bounty, "notify_on_resume");
		validator.ensureNotMine();
		validator.ensureState(PAUSED);
		addToQueue(QueueAction.NOTIFY_RESUME_BOUNTY, "bountyId", bounty.getId(), "notify", isToNotify);
	}

	public void pauseBounty(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "pause");
		validator.ensureMine();
		validator.ensureState(ACTIVE);

		// The state is captured before the update, so the queue receives the prior value, for
		// example "ACTIVE", not PAUSED.
		val previousState = bounty.getState();
		updateBountyState(bounty, PAUSED);
		addToQueue(QueueAction.PAUSE_BOUNTY, "bountyId", bounty.getId(), "previousState", previousState);
	}

	/**
	 * One PAY_BOUNTY action is queued per non-null recipient, all with the same reward, and each
	 * recipient's own claim is removed locally and from the outbound copy first. For example, two
	 * recipients give two actions; an empty list queues nothing.
	 */
	public void payBounty(@NonNull Bounty bounty, @NonNull Reward reward, @NonNull List<User> recipients) throws ValidationException {
		val validator = new Validator(bounty, "pay");
		validator.ensureMine();
		validator.ensureState(ACTIVE, PAUSED, CLOSED);

		for (val recipient : recipients) {
			if (recipient == null) continue;

			// Remove the recipient's claim from the bounty
			if (bounty.getSnippets() != null) {
				val claimId = bounty.getSnippets().getClaimIdByClaimantId(recipient.getId());
				if (claimId != null) {
					bounty.getSnippets().cancelClaim(claimId);
					getOutboundBountyRef(bounty).child("snippets/claims").child(claimId).removeValue();
				}
			}

			addToQueue(QueueAction.PAY_BOUNTY, "bountyId", bounty.getId(), "reward", reward, "recipientId", recipient.getId());
		}
	}

	/**
	 * Pays through an existing payment id instead of a reward and recipient list; one action is
	 * queued.
	 */
	public void payBounty(@NonNull Bounty bounty, @NonNull String paymentId) throws ValidationException {
		val validator = new Validator(bounty, "pay");
		validator.ensureMine();
		validator.ensureState(ACTIVE, PAUSED, CLOSED);

		addToQueue(QueueAction.PAY_BOUNTY, "bountyId", bounty.getId(), "paymentId", paymentId);
	}

	/**
	 * Pinning stores the current time; unpinning stores null, which makes Firebase delete the
	 * pinnedAt node. Sort keys are recomputed afterwards so they see the new pinnedAt.
	 */
	public void pinToTop(@NonNull Bounty bounty, boolean toPin) throws ValidationException {
		new Validator(bounty, "pinToTop")
			.ensureState(ACTIVE, PAUSED, CLOSED, EXPIRED);

		val ref = getBountyRef(bounty);
		val pinnedAt = toPin ? System.currentTimeMillis() : null;
		ref.child("pinnedAt").setValue(pinnedAt);
		bounty.setPinnedAt(pinnedAt);

		updateSortKeys(bounty);
		addToQueue(QueueAction.PIN_BOUNTY, "bountyId", bounty.getId(), "pin", toPin, "pinnedAt", pinnedAt);
	}

	public Task<EdgeApiData.PlaceCallResult> placeCall(@NonNull Bounty bounty, @NonNull Consumer<Result<EdgeApiData.PlaceCallResult>> callback) throws ValidationException {
		final Validator validator = new Validator(bounty, "place-call");
		validator.ensureMine();

		return addConsumer(toTask(getServices().getEdgeAPI().placeCall(bounty.getId())), callback);
	}

	/**
	 * No bounty is involved, so the op-only Validator is used just to raise a ValidationException.
	 * A cart without an id takes my shopping cart id, and a cart that fails assertValid is
	 * rejected with the validation message before the order request.
	 */
	public Task<EdgeApiData.OrderResult> placeOrder(@NonNull ShoppingCart cart, @NonNull Consumer<Result<EdgeApiData.OrderResult>> callback) throws ValidationException {
		final Validator validator = new Validator("place-order");

		if (cart.getId() == null)
			cart.setId(getServices().getUserService().getMyShoppingCartId());

		try {
			cart.assertValid();
		}
		catch (ShoppingCart.ShoppingCartValidationException ex) {
			validator.assertTrue(false, "Invalid cart: " + ex.getMessage());
		}

		return addConsumer(toTask(getServices().getEdgeAPI().createOrder(cart)), callback);
	}

	/**
	 * Records a REBOUNTY posting with a null posting id on the outbound copy before queuing
	 * POST_BOUNTY.
	 */
	public void postBounty(@NonNull Bounty bounty) throws ValidationException {
		final Validator validator = new Validator(bounty, "post");
		validator.ensureMine();
		validator.ensureState(ACTIVE);

		savePosting(bounty, SocialNetwork.REBOUNTY, null);
		addToQueue(QueueAction.POST_BOUNTY, "bountyId", bounty.getId());
	}

	/**
	 * Only the comment id is queued; nothing is written locally.
	 */
	public void promoteComment(@NonNull Comment comment) {
		addToQueue(QueueAction.PROMOTE_COMMENT, "commentId", comment.getId());
	}

	/**
	 * Rejects a second rating from me, adds my rating locally, writes the updated per-currency
	 * points and the userRatings map to every copy, lowers my balance, then adds a comment that
	 * carries the rating as its reward.
	 */
	public void rateBounty(@NonNull Bounty bounty, String commentText, int starValue, @NonNull Points maxPoints, IdentityMode identityMode) throws ValidationException {
		val validator = new Validator(bounty, "rate");
		validator.ensureNotMine();

		if (isRatedByMe(bounty.getRating()))
			throw new ValidationException(bounty, "rate", "Already rated by you");

		val currency = maxPoints.getCurrencyAsEnum();
		val points = new Points(starValue, currency);

		// Update the local bounty
		bounty.setRating(PointsUtils.addRating(bounty.getRating(), getMyUserId(), points));

		// Update the remote bounty
		val updatedPoints = PointsUtils.getPoints(bounty.getRating(), currency);

		for (val ref : getBountyRefs(bounty)) {
			ref.child("rating").child("points").child(currency.name()).setValue(updatedPoints);
			ref.child("rating").child("userRatings").setValue(bounty.getRating().getUserRatings());
		}

		// Update my points
		val updatedAmount = maxPoints.getAmount() - points.getAmount();
		getServices().getUserService().setMyPoints(new Points(updatedAmount, currency));

		val comment = Comment.newComment(commentText, identityMode);
		comment.setReward(Reward.valueOf(points));

		addComment(bounty, comment);
	}

	/**
	 * Returns the existing rebounty if the bounty has one, otherwise asks the server to rebounty it.
	 * @param bounty   the bounty to rebounty
	 * @param reward   reward of the rebounty
	 * @param callback receives the {@link RebountyResult}
	 */
	public Task<RebountyResult> rebountyBounty(@NonNull Bounty bounty, Reward reward, @NonNull Consumer<Result<RebountyResult>> callback) {
		final Bounty.Rebounties rebounties = bounty.getRebounties();
		if (rebounties != null && rebounties.hasRebounties()) {
			// Return the first one
			final Bounty.Rebounties.RebountyInfo rebounty = rebounties.getMap().values().iterator().next();
			if (rebounty != null) {
				RebountyResult result = new RebountyResult();
				result.setRebountyInfo(rebounty);
				// On this path the callback runs synchronously, before the already-completed task
				// is returned.
				callback.accept(new Result<>(result));
				return Tasks.forResult(result);
			}
		}

		return reqTask(RebountyResult.class, callback, QueueAction.REBOUNTY_BOUNTY, "bountyId", bounty.getId(), "reward", reward);
	}

	public void refund(@NonNull Bounty bounty, @NonNull Reward reward, String reason) throws ValidationException {
		val validator = new Validator(bounty, "refund");
		// Refunds apply only to ORDER bounties; there is no state or ownership check.
		validator.assertTrue(bounty.getTypeAsEnum() == Bounty.BountyType.ORDER, "missing order");
		addToQueue(QueueAction.REFUND_BOUNTY, "bountyId", bounty.getId(), "reward", reward, "note", reason);
	}

	/**
	 * Removes the entire inbound bounty node from my stream, then queues the rejection with its
	 * reason.
	 */
	public void rejectBounty(@NonNull Bounty bounty, String rejectReason) throws ValidationException {
		val validator = new Validator(bounty, "reject");
		validator.ensureState(PENDING, ACTIVE, PAUSED, SEALED, CLOSED, EXPIRED, ARCHIVED);

		getInboundBountyRef(bounty).removeValue();
		addToQueue(QueueAction.REJECT_BOUNTY, "bountyId", bounty.getId(), "reason", rejectReason);
	}

	public void rejectClaim(@NonNull Bounty bounty, @NonNull Bounty.ClaimSnippet claim, String reason) throws ValidationException {
		val validator = new Validator(bounty, "claim-reject");
		validator.ensureMine();
		validator.ensureState(ACTIVE, PAUSED, CLOSED);

		// The claim object is updated first so its rejection can be written as the only changed
		// child of the stored claim.
		claim.reject(reason);
		getOutboundBountyRef(bounty).child("snippets/claims").child(claim.getClaimId()).child("rejection").setValue(claim.getRejection());
		addToQueue(QueueAction.REJECT_CLAIM, "bountyId", bounty.getId(), "claimantId", claim.getFrom().getId(), "claimId", claim.getClaimId(), "reason", reason);
	}

	public void rejectParticipantToBounty(@NonNull Bounty bounty, User participant) throws ValidationException {
		val validator = new Validator(bounty, "reject_participant");
		validator.ensureMine();

		val work = new Bounty.Work();
		work.setStatus(Bounty.Work.Status.REJECTED.toString());
		work.setRejectedAt(System.currentTimeMillis());

		val updates = new HashMap<String, Object>();
		updates.put("status", work.getStatus());
		updates.put("rejectedAt", work.getRejectedAt());

		getOutboundBountyRef(bounty).child("participants/map").child(participant.getId()).child("work").updateChildren(updates);
		addToQueue(QueueAction.REJECT_PARTICIPANT, "bountyId", bounty.getId(), "participantId", participant.getId());
	}

	/**
	 * Only the local attachment list and the queue are changed; no database write happens here.
	 */
	public void removeAttachment(Bounty bounty, Attachments.Attachment attachment) {
		bounty.getAttachments().remove(attachment);
		addToQueue(QueueAction.DELETE_ATTACHMENT, "bountyId", bounty.getId(), "attachmentId", attachment.getId());
	}

	public void removeBadge(@NonNull Bounty bounty, Badges.BadgeType badgeType) {
		addToQueue(QueueAction.REMOVE_BADGE, "bountyId", bounty.getId(), "badgeType", badgeType);
	}

	public void removeFromFavorites(Bounty bounty) throws ValidationException {
		// The local and database cleanup mirrors addToFavorites; the removal is queued in every
		// case.
		if (bounty.isStoredInFirebase()) {
			bounty.setFavoritedAt(null);
			getBountyRef(bounty).child("favoritedAt").removeValue();
			getServices().getUserService().getMyFavorites().child(bounty.getId()).removeValue();
		}
		addToQueue(QueueAction.REMOVE_FAVORITE, "bountyId", bounty.getId());
	}

	public void reportBounty(@NonNull Bounty bounty, String reason) throws ValidationException {
		final Validator validator = new Validator(bounty, "report");
		validator.ensureNotMine();

		addToQueue(QueueAction.REPORT_BOUNTY, "bountyId", bounty.getId(), "reason", reason);
	}

	public void requestBadge(@NonNull Bounty bounty, Badges.BadgeType badgeType) {
		addToQueue(QueueAction.REQUEST_BADGE, "bountyId", bounty.getId(), "badgeType", badgeType);
	}

	/**
	 * Only ownership is checked; any state may be reset.
	 */
	public void resetBounty(@lombok.NonNull Bounty bounty) throws ValidationException {
		final Validator validator = new Validator(bounty, "reset");
		validator.ensureMine();
		addToQueue(QueueAction.RESET_BOUNTY, "bountyId", bounty.getId());
	}

	public void resumeBounty(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "resume");
		validator.ensureMine();
		validator.ensureState(PAUSED);

		updateBountyState(bounty, ACTIVE);
		addToQueue(QueueAction.RESUME_BOUNTY, "bountyId", bounty.getId());
	}

	/**
	 * Allowed from most live states. The origin's rebounties entry is removed, the outbound state
	 * becomes RETRACTED, and the whole inbound card is deleted, not just its bounty child.
	 */
	public void retractBounty(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "retract");
		validator.ensureMine();
		validator.ensureState(PENDING, ACTIVE, SEALED, PAUSED, CLOSED, EXPIRED);

		adjustOriginRebounties(bounty, false);

		val bountyId = bounty.getId();
		bounty.setState(RETRACTED.name());
		getOutboundBountyRef(bounty).child("state").setValue(bounty.getState());
		getInboundCardRef(bounty).removeValue();

		addToQueue(QueueAction.RETRACT_BOUNTY, "bountyId", bountyId);
	}

	/**
	 * Postings are keyed by network name. An existing entry is reused and its posting id and time
	 * are overwritten, so each network holds one posting.
	 */
	public void savePosting(@NonNull Bounty bounty, @NonNull SocialNetwork type, String postingId) throws ValidationException {
		if (bounty.getPostings() == null) {
			bounty.setPostings(new HashMap<>());
		}
		val networkName = type.name();
		Bounty.Posting posting = bounty.getPostings().get(networkName);
		if (posting == null) {
			posting = new Bounty.Posting();
			bounty.getPostings().put(networkName, posting);
		}

		posting.setPostingId(postingId);
		posting.setPostedAt(System.currentTimeMillis());
		getOutboundBountyRef(bounty).child("postings").child(networkName).setValue(posting);
	}

	public void sealBounty(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "seal");
		validator.ensureMine();
		validator.ensureState(ACTIVE);
		addToQueue(QueueAction.SEAL_BOUNTY, "bountyId", bounty.getId());
	}

	/** Send multiple bounties to user. Sends event to the server */
	public void sendBountiesToUser(ArrayList<Bounty> bounties, @NonNull String userId) throws ValidationException {
		// Sends one at a time; a ValidationException stops the loop, and bounties before the
		// failing one have already been queued.
		for (final Bounty bounty : bounties) {
			sendBountyToUser(bounty, userId);
		}
	}

	/** Send existing bounty to the roster. Sends event to the server */
	public void sendBountyToList(@NonNull Bounty bounty, @NonNull UserContactList roster) throws ValidationException {
		val validator = new Validator(bounty, "send");
		validator.ensureMine();
		validator.ensureState(ACTIVE, PAUSED);
		addToQueue(QueueAction.SEND_BOUNTY, "bountyId", bounty.getId(), "listId", roster.getId());
	}

	/** Send existing bounty to the user. Sends event to the server */
	public void sendBountyToUser(@NonNull Bounty bounty, @NonNull String userId) throws ValidationException {
		val validator = new Validator(bounty, "send");
		validator.ensureMine();
		validator.ensureState(ACTIVE, PAUSED);
		addToQueue(QueueAction.SEND_BOUNTY, "bountyId", bounty.getId(), "userId", userId);
	}

	/**
	 * Marks the survey completed locally, then copies four work fields to the database. The bounty
	 * must already have a Work object, since it is read without a null check.
	 */
	void setSurveyChoice(@NonNull Bounty bounty, @NonNull Survey.Option choice, boolean mutateData) throws ValidationException {
		bounty.markSurveyCompleted();

		Bounty.Work work = bounty.getWork();
		Map<String, Object> updates = new HashMap<>();
		updates.put("status", work.getStatus());
		updates.put("progress", work.getProgress());
		updates.put("workStartedAt", work.getWorkStartedAt());
		updates.put("workCompletedAt", work.getWorkCompletedAt());

		val ref = getBountyRef(bounty);
		ref.child("work").updateChildren(updates);
		// With mutateData, the stored survey result is read, the choice is added, and the result
		// is written into the summary; when no survey result exists, the summary is left
		// untouched.
		if (mutateData) {
			getSurveyResult(bounty.getId(), result -> {
				if (result.hasData()) {
					val surveyResult = result.getData();
					surveyResult.addAnswer(choice, null);

					// A bounty without a summary gets a new one, and its progress state starts as
					// IN_PROGRESS only when none is set.
					Bounty.Summary summary = ObjectUtil.firstNonNull(bounty.getSummary(), new Bounty.Summary());
					summary.setSurveyResult(surveyResult);
					if (summary.getProgressState() == null) {
						summary.setProgressState(Bounty.ProgressState.IN_PROGRESS.name());
					}

					bounty.setSummary(summary);
					ref.child("summary").setValue(summary);
				}
			});
		}
	}

	@NonNull
	public DatabaseReference setupNewBounty(@NonNull Bounty bounty) {
		val ref = getOutboundRef(bounty).push();
		bounty.setId(ref.getKey());
		return ref;
	}

	/**
	 * Simulation is allowed only for my ACTIVE or PAUSED bounties; it only queues the request.
	 */
	public void simulateSurvey(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "simulate");
		validator.ensureMine();
		validator.ensureState(ACTIVE, PAUSED);
		addToQueue(QueueAction.SIMULATE_BOUNTY, "bountyId", bounty.getId());
	}

	/**
	 * Badges are recalculated locally by BountyUtils and the whole badges value is written back.
	 */
	public void toggleBadgeType(Bounty bounty, Badges.BadgeType badgeType, boolean mark) throws ValidationException {
		new Validator(bounty, "editBadge")
			.ensureState(ACTIVE, PAUSED, CLOSED);

		val ref = getBountyRef(bounty);
		BountyUtils.updateBadges(getContext(), bounty, badgeType, mark);
		ref.child("badges").setValue(bounty.getBadges());

		addToQueue(QueueAction.BOUNTY_EDIT_BADGE, "bountyId", bounty.getId(), "badgeType", badgeType, "mark", mark);
	}

	/** Unlikes the bounty when it is liked, likes it otherwise */
	public void toggleLikedState(@NonNull Bounty bounty, boolean isLiked) throws ValidationException {
		if (isLiked) {
			bounty.setLikedAt(null);
			decreaseLikesStat(bounty);
		}
		else {
			bounty.setLikedAt(System.currentTimeMillis());
			increaseLikesStat(bounty);
		}
		// When unliking, likedAt is null and the stored likedAt node is deleted; the queued
		// likedAt is null as well.
		getBountyRef(bounty).child("likedAt").setValue(bounty.getLikedAt());
		addToQueue(QueueAction.LIKE_BOUNTY, "bountyId", bounty.getId(), "likedAt", bounty.getLikedAt());
	}

	/** Sends event to server to touch the bounty */
	public void touchBounty(@NonNull Bounty bounty, Timestamp touchAt) {
		// A null touchAt is sent as null rather than as a time.
		addToQueue(QueueAction.TOUCH_BOUNTY, "bountyId", bounty.getId(), "outbound", bounty.isOutbound(), "touchAt", touchAt != null ? touchAt.getTime() : null);
	}

	/**
	 * Mirrors markBountyInteraction: returns early when removeInteraction reports no change.
	 */
	public void unmarkBountyInteraction(@NonNull Bounty bounty, @NonNull Bounty.Interaction interaction) throws ValidationException {
		if (!bounty.removeInteraction(interaction)) return; // hasn't changed anything
		getBountyRef(bounty).child("interactions").setValue(bounty.getInteractions());
	}

	/** Update the bounty. Sends event to the server */
	public void updateBounty(@NonNull Bounty from, @NonNull Bounty to) throws ValidationException {
		val validator = new Validator(from, "update");
		validator.ensureMine();
		validator.ensureState(DRAFT, REJECTED, RETRACTED, ACTIVE, PAUSED);

		if (StringUtils.isEmpty(from.getId())) {
			throw new IllegalArgumentException("No ID for bounty" + from);
		}
		// A target without an id is accepted and treated as the same bounty; a different non-empty
		// id is rejected.
		if (StringUtils.isNotEmpty(to.getId()) && !StringUtils.equals(from.getId(), to.getId())) {
			throw new IllegalArgumentException("Not the same bounty: " + from + " | " + to);
		}

		final String bountyId = from.getId();

		if (to.getAgentInfo() == null) {
			to.setAgentInfo(new Bounty.AgentInfo());
		}
		to.getAgentInfo().setEditedOn(getServices().getAgent());

		// changedFields holds database paths with their new values for the outbound write; changes
		// holds old/new pairs for the queued UPDATE_BOUNTY action. A field appears in both only
		// when it differs.
		val changedFields = new HashMap<String, Object>();
		val changes = new HashMap<String, Object>();

		if (!ObjectUtil.equals(from.getDescription(), to.getDescription())) {
			changedFields.put("description", to.getDescription());
			changes.put("description", new Change(from.getDescription(), to.getDescription()).toMap());
		}

		if (!ObjectUtil.equals(from.getReward(), to.getReward())) {
			changedFields.put("reward", to.getReward() == null ? null : to.getReward().toMap());
			changes.put("reward", new Change(from.getReward(), to.getReward()).toMap());
		}

		if (!Bounty.Distribution.equals(from.getDistribution(), to.getDistribution())) {
			changedFields.put("distribution", to.getDistribution() == null ? null : to.getDistribution().toMap());
			changes.put("distribution", new Change(from.getDistribution(), to.getDistribution()).toMap());
			// Whenever the distribution changes, the recipient list "to" is rewritten too, though
			// it is not recorded in changes.
			changedFields.put("to", DataUtils.toMap(to.getTo()));
		}

		if (!ObjectUtil.equals(from.getAttachments(), to.getAttachments())) {
			changedFields.put("attachments", to.getAttachments());
			changes.put("attachments", new Change(from.getAttachments(), to.getAttachments()).toMap());
		}

		// Dates are compared with DateUtil.cmp, and any non-zero result counts as a change.
		if (DateUtil.cmp(from.getExpiresAt(), to.getExpiresAt()) != 0) {
			changedFields.put("expiresAt", to.getExpiresAt());
			changes.put("expiresAt", new Change(from.getExpiresAt(), to.getExpiresAt()).toMap());
		}

		if (DateUtil.cmp(from.getPostAt(), to.getPostAt()) != 0) {
			changedFields.put("postAt", to.getPostAt());
			changes.put("postAt", new Change(from.getPostAt(), to.getPostAt()).toMap());
		}

		if (!ObjectUtil.equals(from.getOnBehalfOf(), to.getOnBehalfOf())) {
			changedFields.put("onBehalfOf", to.getOnBehalfOf());
			changes.put("onBehalfOf", new Change(from.getOnBehalfOf(), to.getOnBehalfOf()).toMap());
		}

		if (!ObjectUtil.equals(from.getTitle(), to.getTitle())) {
			changedFields.put("title", to.getTitle());
			changes.put("title", new Change(from.getTitle(), to.getTitle()).toMap());
		}

		if (!ObjectUtil.equals(from.getTargetUrl(), to.getTargetUrl())) {
			changedFields.put("targetUrl", to.getTargetUrl());
			changes.put("targetUrl", new Change(from.getTargetUrl(), to.getTargetUrl()).toMap());
		}

		if (!ObjectUtil.equals(from.getTerms(), to.getTerms())) {
			changedFields.put("terms", to.getTerms() == null ? null : to.getTerms().toMap());
			changes.put("terms", new Change(from.getTerms(), to.getTerms()).toMap());
		}

		if (!StringUtils.equals(from.getListId(), to.getListId())) {
			changedFields.put("listId", to.getListId());
			changes.put("listId", new Change(from.getListId(), to.getListId()).toMap());
		}

		if (!StringUtils.equals(from.getListCode(), to.getListCode())) {
			changedFields.put("listCode", to.getListCode());
			changes.put("listCode", new Change(from.getListCode(), to.getListCode()).toMap());
		}

		if (!ObjectUtil.equals(from.getSummary(), to.getSummary())) {
			changedFields.put("summary", to.getSummary());
			changes.put("summary", new Change(from.getSummary(), to.getSummary()).toMap());
		}

		if (!ObjectUtil.equals(from.getInteractions(), to.getInteractions())) {
			changedFields.put("interactions", to.getInteractions());
			changes.put("interactions", new Change(from.getInteractions(), to.getInteractions()).toMap());
		}

		if (!ObjectUtil.equals(from.getIdentityMode(), to.getIdentityMode())) {
			changedFields.put("identityMode", to.getIdentityMode());
			changes.put("identityMode", new Change(from.getIdentityMode(), to.getIdentityMode()));
		}

		if (!ObjectUtil.equals(from.getProduct(), to.getProduct())) {
			changedFields.put("product", to.getProduct());
			changes.put("product", new Change(from.getProduct(), to.getProduct()));
		}

		if (!ObjectUtil.equals(from.getOrder(), to.getOrder())) {
			val changedOrder = new BountyChanges.OrderChanges();
			// Only the non-null parts of the new order are recorded, each paired with the old
			// value. Both orders are read directly, so neither may be null when they differ.
			if (to.getOrder().getStatus() != null) {
				val statusChanges = new BountyChanges.Changes<String>();
				statusChanges.setOldValue(from.getOrder().getStatus());
				statusChanges.setNewValue(to.getOrder().getStatus());
				changedOrder.setStatus(statusChanges);
			}
			if (to.getOrder().getShippingInfo() != null) {
				val shippingChanges = new BountyChanges.Changes<ShippingInfo>();
				shippingChanges.setOldValue(from.getOrder().getShippingInfo());
				shippingChanges.setNewValue(to.getOrder().getShippingInfo());
				changedOrder.setShippingInfo(shippingChanges);
			}
			changedFields.put("order", changedOrder);
			changes.put("order", changedOrder);
		}

		if (!ObjectUtil.equals(from.getResponseVisibilityMode(), to.getResponseVisibilityMode())) {
			changedFields.put("visibilityMode", to.getResponseVisibilityMode());
			changes.put("visibilityMode", new Change(from.getResponseVisibilityMode(), to.getResponseVisibilityMode()));
		}

		if (!ObjectUtil.equals(from.getVisibility(), to.getVisibility())) {
			changedFields.put("visibility", to.getVisibility());
			changes.put("visibility", new Change(from.getVisibility(), to.getVisibility()));
		}

		// When no tracked field differs, nothing is written or queued, not even the editedOn agent
		// info.
		if (changedFields.isEmpty()) {
			Timber.i("Nothing really changed in bounty %s", bountyId);
			return;
		}

		val now = System.currentTimeMillis();
		// Drafts do not get editedAt; any other state records the edit time in both maps.
		if (!to.getStateAsEnum().isDraft()) {
			to.setEditedAt(now);
			changedFields.put("editedAt", now);
			changes.put("editedAt", now);
		}
		// The slash in the key makes updateChildren set only the nested editedOn field, leaving
		// other agentInfo fields untouched.
		changedFields.put("agentInfo/editedOn", to.getAgentInfo().getEditedOn());

		Timber.i("updating bounty with: %s", changedFields);
		getOutboundBountyRef(from).updateChildren(changedFields);
		// The timestamp is applied to the source bounty so its updatedAt and the sent card
		// priority follow the edit.
		updateBountyTimestamp(from, now);

		addToQueue(QueueAction.UPDATE_BOUNTY, "bountyId", bountyId, "changes", changes);
	}

	void updateBountyTimestamp(@NonNull Bounty bounty, long ts) {
		bounty.setUpdatedAt(ts);
		updatePriority(bounty);
	}

	/**
	 * The position in orderedIds becomes the sort key index: the first id gets index 0. One
	 * UPDATE_BOUNTY event is queued per child, keyed by the child id.
	 */
	public void updateOrderInParent(@NonNull Bounty parent, @NonNull List<String> orderedIds) {
		// getRef() turns the ordered sub-bounty query back into a writable reference for the
		// parent's sub-card folder.
		val bountyRef = getBountySubbounties(parent).getRef();
		for (int i = 0; i < orderedIds.size(); i++) {
			// For example, ids [a, b, c] get indexes 0, 1 and 2, and each key is written under
			// that child's bounty node before its action is queued.
			String sortKey = KeyUtils.getParentOrderSortKey(parent.getId(), i);
			bountyRef.child(orderedIds.get(i)).child("bounty")
				.child("orderInParentSortKey").setValue(sortKey);

			addToQueue(QueueAction.UPDATE_BOUNTY, "bountyId", orderedIds.get(i), "orderInParentSortKey", sortKey);
		}
	}

	public void updateOrderStatus(@NonNull Bounty bounty, Bounty.Order.OrderStatus newStatus) throws ValidationException {
		Validator validator = new Validator(bounty, "order-status");
		validator.ensureState(ACTIVE);
		// Status changes apply only to ACTIVE bounties of type ORDER; the new status is queued as
		// its string form.
		validator.assertTrue(bounty.getTypeAsEnum() == Bounty.BountyType.ORDER, "Must be order");
		addToQueue(QueueAction.ORDER_STATUS, "bountyId", bounty.getId(), "orderStatus", newStatus.toString());
	}

	/**
	 * Completion is allowed from APPLIED, ACCEPTED, WORKING or PAUSED while the bounty is ACTIVE;
	 * only status and workCompletedAt are written.
	 */
	public void workCompletedOnBounty(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "work_done");
		validator.ensureNotMine();
		validator.ensureState(ACTIVE);
		validator.ensureWorkStatus(Bounty.Work.Status.APPLIED, Bounty.Work.Status.ACCEPTED, Bounty.Work.Status.WORKING,
				Bounty.Work.Status.PAUSED);

		if (bounty.getWork() == null) bounty.setWork(new Bounty.Work());
		val work = bounty.getWork();
		work.setStatus(Bounty.Work.Status.COMPLETED.toString());
		work.setWorkCompletedAt(System.currentTimeMillis());

		val updates = new HashMap<String, Object>();
		updates.put("status", work.getStatus());
		updates.put("workCompletedAt", work.getWorkCompletedAt());

		getInboundBountyRef(bounty).child("work").updateChildren(updates);
		addToQueue(QueueAction.WORK_COMPLETED_BOUNTY, "bountyId", bounty.getId());
	}

	/**
	 * Pausing work requires status WORKING; a bounty with no Work object counts as NONE and is
	 * rejected.
	 */
	public void workPausedOnBounty(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "work_paused");
		validator.ensureNotMine();
		validator.ensureState(ACTIVE, SEALED);
		validator.ensureWorkStatus(Bounty.Work.Status.WORKING);

		if (bounty.getWork() == null) bounty.setWork(new Bounty.Work());
		val work = bounty.getWork();
		work.setStatus(Bounty.Work.Status.PAUSED.toString());
		work.setWorkPausedAt(System.currentTimeMillis());

		val updates = new HashMap<String, Object>();
		updates.put("status", work.getStatus());
		updates.put("workPausedAt", work.getWorkPausedAt());

		getInboundBountyRef(bounty).child("work").updateChildren(updates);
		addToQueue(QueueAction.WORK_PAUSED_BOUNTY, "bountyId", bounty.getId());
	}

	public void workProgressOnBounty(@NonNull Bounty bounty, Float progress, String comment) throws ValidationException {
		val validator = new Validator(bounty, "work_progress");
		validator.ensureNotMine();
		validator.ensureState(ACTIVE, SEALED);
		validator.ensureWorkStatus(Bounty.Work.Status.APPLIED, Bounty.Work.Status.ACCEPTED, Bounty.Work.Status.WORKING,
				Bounty.Work.Status.PAUSED, Bounty.Work.Status.COMPLETED);

		if (bounty.getWork() == null) bounty.setWork(new Bounty.Work());
		val work = bounty.getWork();
		// A null progress leaves the local work untouched and sends an empty update map, while the
		// note is still queued.
		if (progress != null) {
			work.setProgress(progress);
			work.setProgressUpdatedAt(System.currentTimeMillis());
		}

		val updates = new HashMap<String, Object>();
		if (progress != null) {
			updates.put("progress", progress);
			updates.put("progressUpdatedAt", work.getProgressUpdatedAt());
		}

		getInboundBountyRef(bounty).child("work").updateChildren(updates);
		addToQueue(QueueAction.WORK_PROGRESS_BOUNTY, "bountyId", bounty.getId(), "progress", progress, "note", comment);
	}

	/**
	 * Starting or restarting work is allowed from APPLIED, ACCEPTED, PAUSED or COMPLETED.
	 */
	public void workStartedOnBounty(@NonNull Bounty bounty) throws ValidationException {
		val validator = new Validator(bounty, "work_started");
		validator.ensureNotMine();
		validator.ensureState(ACTIVE, SEALED);
		validator.ensureWorkStatus(Bounty.Work.Status.APPLIED, Bounty.Work.Status.ACCEPTED, Bounty.Work.Status.PAUSED,
				Bounty.Work.Status.COMPLETED);

		if (bounty.getWork() == null) bounty.setWork(new Bounty.Work());
		val work = bounty.getWork();
		work.setStatus(Bounty.Work.Status.WORKING.toString());
		work.setWorkStartedAt(System.currentTimeMillis());

		val updates = new HashMap<String, Object>();
		updates.put("status", work.getStatus());
		updates.put("workStartedAt", work.getWorkStartedAt());

		getInboundBountyRef(bounty).child("work").updateChildren(updates);
		addToQueue(QueueAction.WORK_STARTED_BOUNTY, "bountyId", bounty.getId());
	}

	/**
	 * Selects which sent view getMySentByType builds; POSTED is also the default branch there.
	 */
	public enum SentType {
		MY_RESPONSES, MY_DRAFTS, POSTED, NEWS, BANNERS,
	}

	/**
	 * Bound to one bounty and an operation name. Each failing check logs the operation with the
	 * reason to Analytics and then throws ValidationException, so callers stop before any write.
	 */
	class Validator {
		@NonNull
		private final Bounty bounty;
		@NonNull
		private final String op;

		Validator(@NonNull Bounty bounty, @NonNull String op) {
			this.bounty = bounty;
			this.op = op;
		}

		/**
		 * Used when no bounty exists; it holds an empty Bounty so the thrown exception still has a
		 * bounty to carry.
		 */
		Validator(@NonNull String op) {
			this.bounty = new Bounty();
			this.op = op;
		}

		/**
		 * Passes when the current state equals any listed state; with no states listed, every call
		 * fails.
		 */
		private void ensureState(@NonNull Bounty.BountyState... ok) throws ValidationException {
			val state = bounty.getStateAsEnum();
			for (val s : ok)
				if (state == s)
					return;

			Analytics.logInvalidOperation("bounty_" + op, "bounty", bounty.getId(), "bad_state:" + bounty.getState());
			throw new ValidationException(bounty, op, "Cannot " + op + " when " + state);
		}

		private void ensureWorkStatus(@NonNull Bounty.Work.Status... ok) throws ValidationException {
			// A bounty without a Work object is treated as work status NONE.
			final Bounty.Work.Status status = bounty.getWork() != null ? bounty.getWork().getStatusAsEnum() : Bounty.Work.Status.NONE;
			for (val s : ok)
				if (status == s)
					return;

			Analytics.logInvalidOperation("bounty_" + op, "bounty", bounty.getId(), "bad_state:" + status);
			throw new ValidationException(bounty, op, "Cannot " + op + " when " + status);
		}

		void assertTrue(boolean test, String message) throws ValidationException {
			if (!test)
				throw new ValidationException(bounty, op, message);
		}

		/**
		 * Company-shared bounties pass the ownership check without comparing creators.
		 */
		void ensureMine() throws ValidationException {
			if (isSharedWithCompany(bounty)) return;
			if (!isMyBounty(bounty)) {
				Analytics.logInvalidOperation("bounty_" + op, "bounty", bounty.getId(), "not_mine");
				throw new ValidationException(bounty, op, "Not your bounty");
			}
		}

		/**
		 * Unlike ensureMine, this has no company-shared bypass: only the creator test decides.
		 */
		void ensureNotMine() throws ValidationException {
			if (isMyBounty(bounty)) {
				Analytics.logInvalidOperation("bounty_" + op, "bounty", bounty.getId(), "is_mine");
				throw new ValidationException(bounty, op, "It's my bounty");
			}
		}

		/**
		 * Rejects bounties whose outbound flag is set, with the same log-then-throw pattern.
		 */
		void ensureNotOutbound() throws ValidationException {
			if (isOutboundBounty(bounty)) {
				Analytics.logInvalidOperation("bounty_" + op, "bounty", bounty.getId(), "is_outbound");
				throw new ValidationException(bounty, op, "It's outbound bounty");
			}
		}

	}

	/**
	 * A consumer whose accept may throw ValidationException, for callbacks that run validated
	 * bounty operations.
	 */
	public interface ValidatedConsumer<T> {
		void accept(T arg) throws ValidationException;
	}
}
