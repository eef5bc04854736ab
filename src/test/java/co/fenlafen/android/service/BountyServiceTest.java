/*
 * Checks BountyService calls against a running backend, as the user u-alice of company c-acme.
 * Each call is judged in two ways: by the values it leaves at database paths, read with
 * QueueBackend.read, and by the tasks it adds under queue/tasks, each an action name with a data
 * map, which queued() and last() filter by action. Queries are checked through keys(), which lists
 * the child keys a query returns. Calls the service must refuse are expected to throw
 * BaseService.ValidationException. Bob's posts b-bob-1 to b-bob-3 are seeded in Alice's stream,
 * while b-bob-4 has to be fetched.
 */
package co.fenlafen.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static co.fenlafen.android.service.BountyService.SentType.*;

import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import co.fenlafen.android.model.Attachments;
import co.fenlafen.android.model.Badges;
import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.Comment;
import co.fenlafen.android.model.EdgeApiData;
import co.fenlafen.android.model.IdentityMode;
import co.fenlafen.android.model.Lists;
import co.fenlafen.android.model.PointCurrency;
import co.fenlafen.android.model.Points;
import co.fenlafen.android.model.RebountyResult;
import co.fenlafen.android.model.Reward;
import co.fenlafen.android.model.ShoppingCart;
import co.fenlafen.android.model.Survey;
import co.fenlafen.android.model.User;
import co.fenlafen.android.model.UserContactList;
import co.fenlafen.android.model.VideoCallInfo;
import co.fenlafen.server.QueueBackend;
import co.fenlafen.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class BountyServiceTest {
	/**
	 * Both prefixes end with a slash, so an id or a sub-path is appended directly.
	 */
	private static final String SENT = "userSent/u-alice/", STREAM = "userStreams/u-alice/";
	private static final User BOB = new User("u-bob", "Bob Chen", null);
	/**
	 * Points handed to rateBounty; after a rating of 3 the user's POINTS end at 7.
	 */
	private static final Points TEN = new Points(10, PointCurrency.POINTS);
	private BountyService service;

	@Before
	public void setUp() {
		FirebaseDatabase.resetForTests();
		Servers.start();
		// Fetched only after the servers have started.
		service = Services.get().getBountyService();
	}

	private static Object read(String path) {
		return QueueBackend.read(path);
	}

	private static DatabaseReference ref(String path) {
		return FirebaseDatabase.getInstance().getReference(path);
	}

	private static void write(String path, Object value) {
		ref(path).setValue(value);
	}

	/** The data of the queued tasks of that action, oldest first */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> queued(String action) {
		// Returns an empty list when no task has been queued at all.
		List<Map<String, Object>> found = new ArrayList<>();
		Object tasks = read("queue/tasks");
		if (tasks != null) for (Object o : ((Map<?, ?>) tasks).values()) {
			Map<String, Object> t = (Map<String, Object>) o;
			// Keeps only tasks whose action matches and returns their data maps, not the tasks
			// themselves.
			if (action.equals(t.get("action"))) found.add((Map<String, Object>) t.get("data"));
		}
		return found;
	}

	private static Map<String, Object> last(String action) {
		List<Map<String, Object>> all = queued(action);
		// Null when no task has that action, so a test calling get on it then fails with a
		// NullPointerException.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	private static List<String> keys(Query query) {
		List<String> keys = new ArrayList<>();
		// The list is returned without waiting; tests compare it at once, so they rely on the
		// listener having already run, and a cancelled read leaves it empty.
		query.addListenerForSingleValueEvent(new ValueEventListener() {
			public void onDataChange(DataSnapshot snapshot) {
				snapshot.getChildren().forEach(c -> keys.add(c.getKey()));
			}

			public void onCancelled(DatabaseError error) {
			}
		});
		return keys;
	}

	private static Reward reward(int points) {
		// Shorthand for a reward of plain POINTS.
		return Reward.valueOf(new Points(points, PointCurrency.POINTS));
	}

	private static void refused(ThrowingRunnable op) {
		assertThrows(BaseService.ValidationException.class, op);
	}

	private Bounty draft(String type, String title) throws Exception {
		// createBounty sets the new id on b itself; callers then read b.getId().
		Bounty b = new Bounty();
		b.setType(type);
		b.setTitle(title);
		service.createBounty(b);
		return b;
	}

	private Bounty active() throws Exception {
		// A draft made active, so it appears among posted items.
		Bounty b = draft("BOUNTY", "Mine");
		service.activateBounty(b);
		return b;
	}

	private Bounty outgoing(String id) {
		// getResult is read straight away; the callback does nothing.
		return service.getOutgoingBounty(id, r -> { }).getResult();
	}

	private Bounty incoming(String id) {
		return service.getIncomingBounty(id, null).getResult();
	}

	/**
	 * Polls up to 500 times at 10 ms, idling the main looper so callbacks posted there can run; if
	 * nothing arrived, get(0) throws.
	 */
	private static <T> T await(List<T> results) throws InterruptedException {
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return results.get(0);
	}

	@Test
	public void lifecycleMovesThroughStatesAndSentRanges() throws Exception {
		Bounty b = new Bounty();
		b.setType("BOUNTY");
		b.setTitle("Cake");
		// The ACTIVE state set here is not kept: a new post is always stored as DRAFT.
		b.setState("ACTIVE");
		b.setMetaInfo(Map.of("from", "test"));
		service.createBounty(b).getResult();
		String at = SENT + b.getId() + "/bounty/";
		assertEquals("DRAFT", read(at + "state"));
		assertEquals("u-alice", read(at + "creator/id"));
		assertEquals("c-acme", read(at + "owner/id"));
		// metaInfo stays on the object but is not written to the database.
		assertNull(read(at + "metaInfo"));
		assertEquals("test", b.getMetaInfo().get("from"));
		// A sort key starting with "1" marks an unpinned card; pinToTop switches it to "0".
		assertTrue(((String) read(at + "sortNewest")).startsWith("1"));
		assertEquals(List.of(b.getId()), keys(service.getMySentByType(MY_DRAFTS)));
		assertEquals(List.of(), keys(service.getMySentByType(POSTED)));

		service.activateBounty(b);
		assertEquals("ACTIVE", read(at + "state"));
		// The activation task carries exactly the id and the type.
		assertEquals(Map.of("bountyId", b.getId(), "bountyType", "BOUNTY"), last("ACTIVATE_BOUNTY"));
		assertEquals(List.of(b.getId()), keys(service.getMySentByType(POSTED)));
		assertEquals(List.of(), keys(service.getMySentByType(MY_DRAFTS)));

		service.sealBounty(b);
		// Sealing does not change the state.
		assertEquals("ACTIVE", read(at + "state"));
		service.pauseBounty(b);
		assertEquals("PAUSED", read(at + "state"));
		// Pausing records the state it left, here ACTIVE.
		assertEquals("ACTIVE", last("PAUSE_BOUNTY").get("previousState"));
		service.resumeBounty(b);
		service.closeBounty(b);
		assertEquals("CLOSED", read(at + "state"));
		service.archiveBounty(b);
		assertEquals("ARCHIVED", read(at + "state"));
		service.resetBounty(b);
		service.deleteMyBounty(b);
		// Deleting removes the whole card, not only its bounty node.
		assertNull(read(SENT + b.getId()));
		for (String a : new String[] { "SEAL_BOUNTY", "RESUME_BOUNTY", "CLOSE_BOUNTY", "ARCHIVE_BOUNTY", "RESET_BOUNTY", "DELETE_BOUNTY" })
			assertEquals(a, b.getId(), last(a).get("bountyId"));
		// a post with an id is written at its own card
		Bounty given = new Bounty();
		given.setId("b-given");
		service.createBounty(given);
		// An id set beforehand is kept, so the card is written under it.
		assertEquals("DRAFT", read(SENT + "b-given/bounty/state"));

		// retract takes my stream card away too; a pending post can be approved, a post rejected
		Bounty r = active();
		// Puts a stream copy of the post in place, so its removal by retract can be seen.
		write(STREAM + r.getId() + "/bounty/id", r.getId());
		service.retractBounty(r);
		assertEquals("RETRACTED", read(SENT + r.getId() + "/bounty/state"));
		assertNull(read(STREAM + r.getId()));
		Bounty pending = incoming("b-bob-1");
		// The state is changed only on the local object; approval needs PENDING.
		pending.setState("PENDING");
		service.approveBounty(pending);
		service.rejectBounty(pending, "spam");
		// Rejecting removes Bob's card from the user's stream.
		assertNull(read(STREAM + "b-bob-1/bounty"));
		assertEquals("spam", last("REJECT_BOUNTY").get("reason"));
		assertEquals("b-bob-1", last("APPROVE_BOUNTY").get("bountyId"));
	}

	@Test
	public void refusedByStateAndOwnership() throws Exception {
		Bounty mine = draft("BOUNTY", "Draft");
		Bounty bobs = incoming("b-bob-1");
		// A draft can't be paused, closed, approved by its creator or claimed.
		refused(() -> service.pauseBounty(mine));
		refused(() -> service.closeBounty(mine));
		refused(() -> service.approveBounty(mine));
		refused(() -> service.claimBounty(mine));
		// Bob's post can't be activated by Alice, and work can't start before she has applied as a
		// participant.
		refused(() -> service.activateBounty(bobs));
		refused(() -> service.rateBounty(mine, "me", 3, TEN, null));
		refused(() -> service.workStartedOnBounty(bobs));
		refused(() -> service.updateOrderStatus(bobs, Bounty.Order.OrderStatus.SHIPPED));
		refused(() -> service.getBountyLink(bobs, r -> { }));
		service.activateBounty(mine);
		// Once active, a second activation is refused, as is deletion.
		refused(() -> service.activateBounty(mine));
		refused(() -> service.deleteMyBounty(mine));
		assertEquals("ACTIVE", read(SENT + mine.getId() + "/bounty/state"));
	}

	@Test
	public void subBountiesCountAndOrderInParent() throws Exception {
		Bounty parent = draft("BOUNTY", "Parent");
		List<String> ids = new ArrayList<>();
		List<Bounty> subs = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			Bounty sub = new Bounty();
			// Each sub names the parent only by id.
			sub.setParentBounty(new Bounty.BountyInfo(parent.getId()));
			service.createBounty(sub);
			ids.add(sub.getId());
			subs.add(sub);
			// Each sub is also written under userSentSubs, keyed by parent then sub, with an order
			// key.
			assertNotNull(read("userSentSubs/u-alice/" + parent.getId() + "/" + sub.getId() + "/bounty/orderInParentSortKey"));
		}
		String count = SENT + parent.getId() + "/bounty/stats/subbounties";
		// The parent's counter of subs reaches 3 after three creates.
		assertEquals(3L, read(count));
		// each new one goes first
		assertEquals(List.of(ids.get(2), ids.get(1), ids.get(0)), keys(service.getBountySubbounties(parent)));

		// Ordering by creation order rewrites each sub's position and queues one update per sub,
		// the last for ids.get(2).
		service.updateOrderInParent(parent, ids);
		assertEquals(ids, keys(service.getBountySubbounties(parent)));
		assertEquals(3, queued("UPDATE_BOUNTY").size());
		assertEquals(ids.get(2), last("UPDATE_BOUNTY").get("bountyId"));

		service.deleteMyBounty(subs.get(0));
		assertNull(read("userSentSubs/u-alice/" + parent.getId() + "/" + ids.get(0)));
		// Deleting a sub lowers the counter from 3 to 2.
		assertEquals(2L, read(count));
		// Forcing the counter to 0 shows that a further delete leaves it at 0 rather than -1.
		write(count, 0);
		service.deleteMyBounty(subs.get(1));
		assertEquals(0L, read(count));
	}

	@Test
	public void updateWritesOnlyChangesAndStampsPostedOnly() throws Exception {
		Bounty from = draft("BOUNTY", "Old");
		Bounty to = outgoing(from.getId());
		// An unchanged copy queues no update.
		service.updateBounty(from, to);
		assertTrue(queued("UPDATE_BOUNTY").isEmpty());

		to.setTitle("New");
		to.setDescription(new Bounty.Description("Text"));
		to.setTerms(new Bounty.Terms());
		// Clearing the id is not counted as a change; only title, description and terms are, hence
		// 3 changes.
		to.setId(null);
		service.updateBounty(from, to);
		String at = SENT + from.getId() + "/bounty/";
		assertEquals("New", read(at + "title"));
		// A draft's edit is not stamped with editedAt, though agentInfo gets both created and
		// edited stamps.
		assertNull(read(at + "editedAt"));
		assertNotNull(read(at + "agentInfo/createdOn"));
		assertNotNull(read(at + "agentInfo/editedOn"));
		Map<?, ?> changes = (Map<?, ?>) last("UPDATE_BOUNTY").get("changes");
		assertEquals(Map.of("oldValue", "Old", "newValue", "New"), changes.get("title"));
		assertEquals(3, changes.size());
		assertEquals(from.getId(), last("UPDATE_BOUNTY").get("bountyId"));

		service.activateBounty(from);
		Bounty posted = outgoing(from.getId());
		// Two separate reads, so the edit is compared with an unchanged copy.
		Bounty edited = outgoing(from.getId());
		edited.setTitle("Newer");
		edited.setTerms(null);
		service.updateBounty(posted, edited);
		assertNotNull(read(at + "editedAt"));
		// Setting terms to null removes the terms node.
		assertNull(read(at + "terms"));
		// For a posted item the edit stamp itself is listed among the changes.
		assertTrue(((Map<?, ?>) last("UPDATE_BOUNTY").get("changes")).containsKey("editedAt"));
	}

	@Test
	public void commentsAndCounters() throws Exception {
		Bounty bobs = incoming("b-bob-1");
		Comment comment = Comment.newComment("Count me in", null);
		comment.setCreatedAt(1000);
		// The third argument becomes the comment's reward: 3 points in the RATING currency.
		service.addComment(bobs, comment, 3);
		String at = "comments/bounties/b-bob-1/" + comment.getId() + "/";
		assertEquals("Count me in", read(at + "text"));
		assertEquals(3L, read(at + "reward/points/amount"));
		assertEquals("RATING", read(at + "reward/points/currency"));
		assertEquals(comment.getId(), last("ADD_COMMENT").get("commentId"));
		List<Boolean> commented = new ArrayList<>();
		service.checkIfCommentedOnBounty("b-bob-1", commented::add);
		service.checkIfCommentedOnBounty("b-bob-2", commented::add);
		// Callbacks run in call order: true for the post just commented on, false for b-bob-2.
		assertEquals(List.of(true, false), commented);

		Comment other = Comment.newComment("Second", null);
		other.setCreatedAt(2000);
		service.addComment(bobs, other);
		// Without the count argument no reward node is written.
		assertNull(read("comments/bounties/b-bob-1/" + other.getId() + "/reward"));
		comment.setText("Count me out");
		service.editComment(comment);
		assertEquals("Count me out", read(at + "text"));
		// an edited comment moves after the others
		assertEquals(List.of(other.getId(), comment.getId()), keys(service.getBountyCommentsQuery("b-bob-1")));
		service.promoteComment(comment);
		service.deleteComment(comment);
		assertNull(read(at + "text"));

		service.increaseCommentStat(bobs);
		// One increase gives 2, so the seeded count on Bob's card was 1.
		assertEquals(2L, read(STREAM + "b-bob-1/bounty/stats/commentCount"));
		Bounty mine = active();
		service.decreaseCommentStat(mine);
		service.increaseLikesStat(mine);
		// On a sent card with no count, a decrease gives -1; this counter is not held at zero.
		assertEquals(-1L, read(SENT + mine.getId() + "/bounty/stats/commentCount"));
		// The likes count of Alice's own post is written to her stream copy, not to her sent card.
		assertEquals(1L, read(STREAM + mine.getId() + "/bounty/stats/likesCount"));
	}

	@Test
	public void likesFavoritesInteractionsPinBadgesAndRating() throws Exception {
		Bounty bobs = incoming("b-bob-1");
		String at = STREAM + "b-bob-1/bounty/";
		// The second argument is the current liked state: false means like, which sets likedAt and
		// brings the count to 3.
		service.toggleLikedState(bobs, false);
		assertNotNull(read(at + "likedAt"));
		assertEquals(3L, read(at + "stats/likesCount"));
		service.toggleLikedState(bobs, true);
		assertNull(read(at + "likedAt"));

		service.addToFavorites(bobs);
		// The favorite entry copies the creator, list and direction of the card.
		assertEquals(Map.of("cardType", "BOUNTY", "creatorId", "u-bob", "bountyId", "b-bob-1", "listId", "jobs", "outbound", false),
				read("userFavorites/u-alice/b-bob-1"));
		Lists.ListDef favorites = new Lists.ListDef();
		favorites.setKind("FAVORITES");
		assertEquals(List.of("b-bob-1"), keys(service.getBountiesQuery(favorites, Bounty.SortKey.NEWEST)));
		service.removeFromFavorites(bobs);
		assertNull(read(at + "favoritedAt"));
		// "staff" is one of the special lists in Alice's settings, so the favorite records it as
		// companySpecial.
		bobs.setListId("staff"); // a special list of my settings: the card carries its special
		service.addToFavorites(bobs);
		assertEquals("staff", read("userFavorites/u-alice/b-bob-1/companySpecial"));

		service.markBountyInteraction(bobs, Bounty.Interaction.CHAT);
		Object chat = read(at + "interactions/CHAT");
		service.markBountyInteraction(bobs, Bounty.Interaction.CHAT);
		// Marking the same interaction twice keeps the first value.
		assertEquals(chat, read(at + "interactions/CHAT"));
		service.unmarkBountyInteraction(bobs, Bounty.Interaction.CHAT);
		// Removing the only interaction removes the whole interactions node.
		assertNull(read(at + "interactions"));

		service.pinToTop(bobs, true);
		assertTrue(((String) read(at + "sortNewest")).startsWith("0"));
		service.pinToTop(bobs, false);
		assertTrue(((String) read(at + "sortNewest")).startsWith("1"));

		Bounty mine = active();
		service.toggleBadgeType(mine, Badges.BadgeType.HOT, true);
		assertNotNull(read(SENT + mine.getId() + "/bounty/badges/types/HOT"));
		service.toggleBadgeType(mine, Badges.BadgeType.HOT, false);
		// Turning off the only badge type removes the whole badges node.
		assertNull(read(SENT + mine.getId() + "/bounty/badges"));
		service.changeBountyRatingValue(mine, 4);
		assertEquals(4L, read(SENT + mine.getId() + "/bounty/rating/starPointsValue"));
	}

	@Test
	public void rateBountyOncePerUser() throws Exception {
		Bounty bobs = incoming("b-bob-3");
		service.rateBounty(bobs, "Great tips", 3, TEN, new IdentityMode(IdentityMode.IdentityType.ANONYMOUS));
		String at = STREAM + "b-bob-3/bounty/rating/";
		// The 3 points are added to the card's POINTS total and recorded under Alice's id.
		assertEquals(3L, read(at + "points/POINTS"));
		assertEquals(3L, read(at + "userRatings/u-alice/amount"));
		assertEquals(2L, read(at + "starPointsValue"));
		// Alice's POINTS end at 7, which is 3 below the TEN passed in.
		assertEquals(7L, read("users/u-alice/points/POINTS"));
		Map<?, ?> comment = (Map<?, ?>) last("ADD_COMMENT").get("comment");
		assertEquals(3L, ((Map<?, ?>) ((Map<?, ?>) comment.get("reward")).get("points")).get("amount"));

		// Alice has already rated this post, so a second rating is refused and queues no second
		// comment.
		refused(() -> service.rateBounty(incoming("b-bob-3"), "Again", 1, TEN, null));
		assertEquals(1, queued("ADD_COMMENT").size());
	}

	@Test
	public void claimsPaymentAndWork() throws Exception {
		Bounty bobs = incoming("b-bob-1");
		service.claimBounty(bobs);
		// The claim id comes from the queued task, not from the service's return value.
		String claimId = (String) last("CLAIM_BOUNTY").get("claimId");
		assertEquals("u-alice", read(STREAM + "b-bob-1/bounty/snippets/claims/" + claimId + "/from/id"));
		Bounty.ClaimSnippet claim = new Bounty.ClaimSnippet();
		claim.setClaimId(claimId);
		service.cancelClaim(bobs, claim);
		// Cancelling the only claim removes the whole snippets node.
		assertNull(read(STREAM + "b-bob-1/bounty/snippets"));

		service.applyAsParticipantToBounty(bobs);
		refused(() -> service.applyAsParticipantToBounty(bobs));
		// Pausing work that has not started is refused.
		refused(() -> service.workPausedOnBounty(bobs));
		service.workStartedOnBounty(bobs);
		service.workPausedOnBounty(bobs);
		service.workProgressOnBounty(bobs, 0.5f, "half");
		service.workCompletedOnBounty(bobs);
		String work = STREAM + "b-bob-1/bounty/work/";
		assertEquals("COMPLETED", read(work + "status"));
		// The 0.5f progress is read back as the double 0.5.
		assertEquals(0.5, read(work + "progress"));
		service.dropOffBounty(bobs, "busy");
		// Dropping off replaces the COMPLETED status.
		assertEquals("DROPPED", read(work + "status"));
		for (String a : new String[] { "APPLY_BOUNTY", "WORK_STARTED_BOUNTY", "WORK_PAUSED_BOUNTY", "WORK_PROGRESS_BOUNTY", "WORK_COMPLETED_BOUNTY", "DROPOFF_BOUNTY" })
			assertEquals(a, 1, queued(a).size());

		// Bob claims my post: he is the payee; a rejected claim stays, a paid one goes
		Bounty mine = new Bounty();
		mine.setReward(reward(20));
		service.createBounty(mine);
		service.activateBounty(mine);
		String claims = SENT + mine.getId() + "/bounty/snippets/claims/";
		// Bob's claim is written directly, as if it had arrived from him.
		write(claims + "c1", Map.of("claimId", "c1", "from", Map.of("id", "u-bob", "name", "Bob Chen")));
		assertEquals("u-bob", service.listPayeeCandidates(mine.getId(), null).getResult().getList().get(0).getId());
		assertEquals(20, service.invoiceBounty(mine, null, r -> { }).getResult().getTotal().getPoints().getAmount());
		// Read again so the local copy holds the claims now in the database.
		mine = outgoing(mine.getId());
		Bounty.ClaimSnippet bobsClaim = mine.getSnippets().getClaims().get("c1");
		service.rejectClaim(mine, bobsClaim, "not done");
		assertEquals("not done", read(claims + "c1/rejection/reason"));
		// A rejected claim stays with its reason but no longer counts its author as a payee.
		assertTrue(service.listPayeeCandidates(mine.getId(), null).getResult().getList().isEmpty());
		service.payBounty(mine, reward(20), List.of(BOB));
		// Paying Bob removes his claim.
		assertNull(read(claims + "c1"));
		assertEquals("u-bob", last("PAY_BOUNTY").get("recipientId"));
		// The overload with a payment id queues its own PAY_BOUNTY task.
		service.payBounty(mine, "pay-1");
		assertEquals("pay-1", last("PAY_BOUNTY").get("paymentId"));
		service.acceptParticipantToBounty(mine, BOB);
		assertEquals("ACCEPTED", read(SENT + mine.getId() + "/bounty/participants/map/u-bob/work/status"));
		service.rejectParticipantToBounty(mine, BOB);
		assertEquals("REJECTED", read(SENT + mine.getId() + "/bounty/participants/map/u-bob/work/status"));
	}

	@Test
	public void ordersAndRefs() throws Exception {
		write(STREAM + "o-bob/bounty", Map.of("id", "o-bob", "type", "ORDER", "state", "ACTIVE",
				"creator", Map.of("id", "u-bob"), "order", Map.of("status", "NEW")));
		Bounty order = incoming("o-bob");
		service.markAsShipped(order);
		Map<?, ?> changes = (Map<?, ?>) last("UPDATE_BOUNTY").get("changes");
		// Marking as shipped is sent as an update whose changes nest the status change under
		// "order".
		assertEquals(Map.of("status", Map.of("oldValue", "NEW", "newValue", "SHIPPED")), changes.get("order"));
		service.updateOrderStatus(order, Bounty.Order.OrderStatus.DELIVERED);
		assertEquals("DELIVERED", last("ORDER_STATUS").get("orderStatus"));
		service.negotiateBounty(order, true);
		service.refund(order, reward(5), "late");
		assertEquals("late", last("REFUND_BOUNTY").get("note"));
		assertEquals(true, last("NEGOTIATE_BOUNTY").get("accept"));
		// Refused for b-bob-1 with an empty Reward.
		refused(() -> service.refund(incoming("b-bob-1"), new Reward(), "no"));
		// Bob's order is my company's; mine is mine
		assertEquals(ref("companySpecials/c-acme/orders/o-bob/bounty"), service.getOrderRef(order));
		Bounty mine = new Bounty();
		mine.setType("ORDER");
		mine.setCreator(Services.get().getUserService().getMyUser());
		service.createBounty(mine);
		assertEquals(ref("userSpecials/u-alice/orders/" + mine.getId() + "/bounty"), service.getOrderRef(mine));

		ShoppingCart cart = new ShoppingCart();
		// An empty cart is refused.
		refused(() -> service.placeOrder(cart, r -> { }));
		cart.setItems(Map.of("croissant", 2));
		List<BaseService.Result<EdgeApiData.OrderResult>> placed = new ArrayList<>();
		service.placeOrder(cart, placed::add);
		// The result arrives through the callback, so await polls for it; it names the cart that
		// was placed.
		assertEquals(cart.getId(), await(placed).getData().getCartId());
	}

	@Test
	public void readingFallsBackToServer() throws Exception {
		Bounty mine = draft("BOUNTY", "Mine");
		assertTrue(service.getBountyAny(mine.getId(), null).getResult().isOutbound());
		// Posts Alice created read as outbound, Bob's as not.
		assertFalse(service.getBountyAny("b-bob-1", null).getResult().isOutbound());
		// not in my stream: fetched from the server
		assertEquals("Help move the shop sign", incoming("b-bob-4").getTitle());
		// b-bob-4 is not in the stream, so reading it queues one FETCH_BOUNTY task.
		assertEquals(1, queued("FETCH_BOUNTY").size());
		List<BaseService.Result<Bounty>> missing = new ArrayList<>();
		service.getBountyAny("nope", missing::add);
		// An unknown id is reported as an error result through the callback.
		assertTrue(missing.get(0).isError());

		write("userSpecials/u-alice/deals/d1/bounty/title", "Deal");
		assertEquals("Deal", service.getDealBounty("d1", r -> { }).getResult().getTitle());

		// Seeds a survey tally of one vote for "yes".
		write("surveys/c-acme/b-bob-2", Map.of("total", 1, "answers", Map.of("yes", 1)));
		Survey.Option yes = new Survey.Option();
		yes.setId("yes");
		service.setSurveyChoice(incoming("b-bob-2"), yes, true);
		String at = STREAM + "b-bob-2/bounty/";
		assertEquals("COMPLETED", read(at + "work/status"));
		// Choosing "yes" completes Alice's work and raises the tally from 1 to 2, while the survey
		// stays IN_PROGRESS.
		assertEquals(2L, read(at + "summary/surveyResult/answers/yes"));
		assertEquals("IN_PROGRESS", read(at + "summary/progressState"));
	}

	@Test
	public void listQueriesReadTheirRanges() throws Exception {
		Lists.ListDef list = new Lists.ListDef();
		list.setKind("STREAM");
		// The stream list, newest first.
		assertEquals(List.of("b-bob-3", "b-bob-2", "b-bob-1"), keys(service.getBountiesQuery(list, Bounty.SortKey.NEWEST)));
		// keys may go on in lowercase after the list's prefix
		write(STREAM + "b-low/bounty", Map.of("sortExpiringList", "jobs-x", "sortNewestType", "CLASSIFIED-market-x"));
		list.setKind(null);
		list.setId("jobs");
		assertEquals(List.of("b-bob-1", "b-low"), keys(service.getBountiesQuery(list, Bounty.SortKey.EXPIRING)));
		list.setFilterBountyType("CLASSIFIED");
		// With a CLASSIFIED filter, the jobs list matches neither b-bob-1 nor b-low.
		assertEquals(List.of(), keys(service.getBountiesQuery(list, Bounty.SortKey.NEWEST)));
		list.setId("market");
		assertEquals(List.of("b-bob-2", "b-low"), keys(service.getBountiesQuery(list, Bounty.SortKey.NEWEST)));
		// a post moved to a list shows in it
		list.setFilterBountyType(null);
		service.moveBountyToList(incoming("b-bob-3"), list);
		// After the move, b-bob-3 is first in the market list.
		assertEquals(List.of("b-bob-3", "b-bob-2"), keys(service.getBountiesQuery(list, Bounty.SortKey.NEWEST)));

		list.setKind("SPECIAL");
		list.setUserSpecial("picks");
		write("userSpecials/u-alice/picks/x/bounty/id", "x");
		// A special list reads userSpecials under the name given by setUserSpecial.
		assertEquals(List.of("x"), keys(service.getBountiesQuery(list, Bounty.SortKey.NEWEST)));
		list.setKind("WEBVIEW");
		// A WEBVIEW list has no query; this throws IllegalArgumentException, not a validation
		// error.
		assertThrows(IllegalArgumentException.class, () -> service.getBountiesQuery(list, Bounty.SortKey.NEWEST));

		// A sent entry with a response node counts among MY_RESPONSES.
		write(SENT + "resp1/response/id", "r1");
		assertEquals(List.of("resp1"), keys(service.getMySentByType(MY_RESPONSES)));
		Bounty news = draft("NEWS", "News");
		assertEquals(List.of(news.getId()), keys(service.getMySentByType(NEWS)));
	}

	@Test
	public void serverRequestsAndRebountyShortCircuit() throws Exception {
		assertEquals("b-bob-1", service.getList("jobs", "BAKER", null, 0, 10, null).getResult().getList().get(0).getId());
		// A page of size 1 still reports the total of 3.
		assertEquals(3, service.getList(null, "", null, 0, 1, null).getResult().getTotal());
		Bounty mine = active();
		assertTrue(service.getBountyLink(mine, r -> { }).getResult().getUrl().endsWith(mine.getId()));
		assertFalse(service.listDistributionTargets(mine.getId(), "BOUNTY", null).getResult().getList().isEmpty());

		List<BaseService.Result<RebountyResult>> got = new ArrayList<>();
		RebountyResult first = service.rebountyBounty(incoming("b-bob-1"), null, got::add).getResult();
		String rebountyId = first.getRebountyInfo().getBountyId();
		// The first rebounty creates a draft copy pointing back to Bob's post.
		assertEquals("b-bob-1", read(SENT + rebountyId + "/bounty/originBounty/id"));
		assertTrue(keys(service.getMySentByType(MY_DRAFTS)).contains(rebountyId));
		// my stream copy now lists the rebounty: answered at once, nothing queued
		assertEquals(rebountyId, service.rebountyBounty(incoming("b-bob-1"), null, got::add).getResult().getRebountyInfo().getBountyId());
		assertEquals(2, got.size());
		assertEquals(1, queued("REBOUNTY_BOUNTY").size());

		List<BaseService.Result<EdgeApiData.ShareLinkResult>> link = new ArrayList<>();
		service.createShareLink(incoming("b-bob-1"), link::add);
		assertTrue(await(link).getData().getLink().contains("b-bob-1"));
		List<BaseService.Result<EdgeApiData.PlaceCallResult>> call = new ArrayList<>();
		service.placeCall(mine, call::add);
		assertNotNull(await(call).getData().getRoomId());
		call.clear();
		// Calls can also be placed on a NEWS draft.
		service.placeCall(draft("NEWS", "Shop news"), call::add); // in my company's sent posts
		assertNotNull(await(call).getData().getRoomId());
		// Answering a call on Alice's own post is refused.
		refused(() -> service.answerCall(mine, "room", r -> { }));
		// A ringing call from Bob that answerCall can find by room id.
		write("calls/r1", Map.of("bountyId", "b-bob-1", "callerId", "u-bob", "state", "RINGING"));
		List<BaseService.Result<EdgeApiData.AnswerCallResult>> answer = new ArrayList<>();
		service.answerCall(incoming("b-bob-1"), "r1", answer::add);
		assertEquals("ANSWERED", await(answer).getData().getState());
		service.cancelCall(mine, "room", VideoCallInfo.CancelCallMethod.HANGUP);
		assertEquals("HANGUP", last("CANCEL_CALL").get("method"));
	}

	@Test
	public void queueOnlyEvents() throws Exception {
		Bounty mine = active();
		Bounty bobs = incoming("b-bob-1");
		UserContactList roster = new UserContactList();
		roster.setId("friends");
		service.sendBountyToList(mine, roster);
		service.sendBountyToUser(mine, "u-carol");
		service.simulateSurvey(mine);
		service.postBounty(mine);
		service.requestBadge(mine, Badges.BadgeType.FEATURED);
		service.removeBadge(mine, Badges.BadgeType.FEATURED);
		Attachments.Attachment att = new Attachments.Attachment();
		att.setId("a1");
		mine.setAttachments(new Attachments());
		service.removeAttachment(mine, att);
		// Timestamp(5) is sent as 5 milliseconds in the touch task.
		service.touchBounty(mine, new Timestamp(5));
		service.reportBounty(bobs, "rude");
		service.dismissBounty(bobs, Bounty.DismissReason.SPAM);
		bobs.setState("PAUSED");
		service.notifyUserOnBountyResume(bobs, true);

		assertEquals("friends", queued("SEND_BOUNTY").get(0).get("listId"));
		assertEquals("u-carol", queued("SEND_BOUNTY").get(1).get("userId"));
		// After these calls Alice's card holds a REBOUNTY posting time.
		assertNotNull(read(SENT + mine.getId() + "/bounty/postings/REBOUNTY/postedAt"));
		assertEquals("FEATURED", last("REMOVE_BADGE").get("badgeType"));
		assertEquals("a1", last("DELETE_ATTACHMENT").get("attachmentId"));
		assertEquals(Map.of("bountyId", mine.getId(), "outbound", true, "touchAt", 5L), last("TOUCH_BOUNTY"));
		// After the report and the dismissal, the stream entry's sortKey, beside its bounty node,
		// reads "XX.b-bob-1".
		assertEquals("XX.b-bob-1", read(STREAM + "b-bob-1/sortKey"));
		for (String a : new String[] { "SIMULATE_BOUNTY", "POST_BOUNTY", "REQUEST_BADGE", "REPORT_BOUNTY", "NOTIFY_RESUME_BOUNTY" })
			assertEquals(a, 1, queued(a).size());
		// The same resume notice is refused for Alice's own post.
		refused(() -> service.notifyUserOnBountyResume(mine, true));
	}
}
