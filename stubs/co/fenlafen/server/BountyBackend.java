// Stand-in for the app's backend server: its answers to the post requests (BountyService) of the queue.
package co.fenlafen.server;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.util.JsonUtils;
import co.fenlafen.android.util.KeyUtils;

import static co.fenlafen.server.QueueBackend.asMap;
import static co.fenlafen.server.QueueBackend.read;

/**
 * Posts live at userSent/&lt;uid&gt;/&lt;id&gt;/bounty, companySent/&lt;owner&gt;/&lt;folder&gt;/&lt;id&gt;/bounty and the
 * *Subs trees one level deeper (by parent id); a user's received posts at userStreams/&lt;uid&gt;/&lt;id&gt;/bounty.
 */
class BountyBackend {
	private static final String LINK_BASE = "https://fenlafen.co/b/";

	/** Where the post is stored by its sender: the path of its "bounty" node, null when nowhere */
	static String findSent(String bountyId) {
		for (String root : new String[] { "userSent", "companySent", "userSentSubs", "companySentSubs" }) {
			String found = find(root, asMap(read(root)), bountyId, root.equals("userSent") ? 1 : 2);
			if (found != null) return found;
		}
		return null;
	}

	/** Looks for &lt;id&gt;/bounty after skipping the given number of key levels below path */
	private static String find(String path, Map<String, Object> node, String bountyId, int levels) {
		for (Map.Entry<String, Object> e : node.entrySet()) {
			Map<String, Object> child = asMap(e.getValue());
			if (levels == 0) {
				if (e.getKey().equals(bountyId) && child.get("bounty") != null) return path + "/" + bountyId + "/bounty";
				continue;
			}
			String found = find(path + "/" + e.getKey(), child, bountyId, levels - 1);
			if (found != null) return found;
		}
		return null;
	}

	private static String require(Object bountyId) {
		String path = bountyId == null ? null : findSent(bountyId.toString());
		if (path == null) throw new IllegalArgumentException("no such bounty " + bountyId);
		return path;
	}

	/** The sender's copy of a post I sent (or my company did) */
	private static Map<String, Object> mySent(String uid, Object bountyId) {
		String path = require(bountyId);
		Object owner = read("users/" + uid + "/company/id");
		if (!path.startsWith("userSent/" + uid + "/") && !path.startsWith("userSentSubs/" + uid + "/")
				&& (owner == null || !path.startsWith("companySent/" + owner + "/") && !path.startsWith("companySentSubs/" + owner + "/")))
			throw new IllegalArgumentException("not your bounty " + bountyId);
		return asMap(read(path));
	}

	/** The post as its sender stores it; with mine=true only one I sent */
	static Object fetchBounty(String uid, Map<String, Object> data) {
		return Boolean.TRUE.equals(data.get("mine")) ? mySent(uid, data.get("bountyId")) : read(require(data.get("bountyId")));
	}

	/** A page of the posts in my stream on the list (any list when none) that match the query and filter, newest first */
	static Object getList(String uid, Map<String, Object> data) {
		Object listId = data.get("listId"), type = data.get("bountyType"), state = data.get("state");
		String query = data.get("query") == null ? "" : data.get("query").toString().toLowerCase();
		List<Map<String, Object>> matches = new ArrayList<>();
		for (Object card : asMap(read("userStreams/" + uid)).values()) {
			Map<String, Object> b = asMap(asMap(card).get("bounty"));
			if (b.isEmpty() || listId != null && !listId.equals(b.get("listId"))) continue;
			if (type != null && !type.equals(b.get("type")) || state != null && !state.equals(b.get("state"))) continue;
			String text = b.get("title") + " " + asMap(b.get("description")).get("text");
			if (text.toLowerCase().contains(query)) matches.add(b);
		}
		matches.sort((a, b) -> Long.compare(number(b.get("createdAt")), number(a.get("createdAt"))));
		int start = (int) Math.min(number(data.get("start")), matches.size());
		int end = (int) Math.min(start + number(data.get("length")), matches.size());
		Map<String, Object> result = new HashMap<>();
		result.put("list", new ArrayList<>(matches.subList(start, end)));
		result.put("total", matches.size());
		return result;
	}

	private static long number(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	/** The link of a post I sent */
	static Object createBountyLink(String uid, Map<String, Object> data) {
		Map<String, Object> bounty = mySent(uid, data.get("bountyId"));
		Map<String, Object> result = new HashMap<>();
		result.put("bountyId", bounty.get("id"));
		result.put("url", LINK_BASE + bounty.get("id"));
		return result;
	}

	/** The claims on my post not rejected, by claimant id */
	private static Map<String, Object> openClaimants(Map<String, Object> bounty) {
		Map<String, Object> users = new LinkedHashMap<>();
		for (Object c : asMap(asMap(bounty.get("snippets")).get("claims")).values()) {
			Map<String, Object> claim = asMap(c);
			Map<String, Object> from = asMap(claim.get("from"));
			if (claim.get("rejection") == null && from.get("id") != null) users.put(from.get("id").toString(), from);
		}
		return users;
	}

	/** Paying my post's reward: to the response's author, or to each open claimant */
	static Object invoiceBounty(String uid, Map<String, Object> data) {
		Map<String, Object> bounty = mySent(uid, data.get("bountyId"));
		int payees = data.get("responseId") != null ? 1 : openClaimants(bounty).size();
		Map<String, Object> total = new HashMap<>();
		for (String kind : new String[] { "points", "money" }) {
			Map<String, Object> part = new HashMap<>(asMap(asMap(bounty.get("reward")).get(kind)));
			if (part.get("amount") == null) continue;
			BigDecimal sum = new BigDecimal(part.get("amount").toString()).multiply(BigDecimal.valueOf(payees));
			part.put("amount", kind.equals("points") ? (Object) sum.intValue() : sum.toPlainString());
			total.put(kind, part);
		}
		if (total.isEmpty()) throw new IllegalArgumentException("bounty has no reward");
		Map<String, Object> result = new HashMap<>();
		result.put("bountyId", bounty.get("id"));
		result.put("responseId", data.get("responseId"));
		result.put("reward", bounty.get("reward"));
		result.put("payees", payees);
		result.put("total", total);
		return result;
	}

	static Object listPayeeCandidates(String uid, Map<String, Object> data) {
		Map<String, Object> bounty = mySent(uid, data.get("bountyId"));
		Map<String, Object> result = new HashMap<>();
		result.put("bountyId", bounty.get("id"));
		result.put("list", new ArrayList<>(openClaimants(bounty).values()));
		return result;
	}

	/**
	 * A draft copy of someone else's post in my sent posts, pointing to the original, with the given
	 * reward (the original's when none); my stream copy of the original lists it in its rebounties.
	 */
	static Object rebountyBounty(String uid, Map<String, Object> data) {
		Object originId = data.get("bountyId");
		Map<String, Object> origin = asMap(read(require(originId)));
		Object me = read("users/" + uid + "/myself");
		if (uid.equals(asMap(origin.get("creator")).get("id"))) throw new IllegalArgumentException("cannot rebounty your own bounty");
		FirebaseDatabase db = FirebaseDatabase.getInstance();
		DatabaseReference card = db.getReference("userSent/" + uid).push();
		long now = System.currentTimeMillis();
		Map<String, Object> copy = new HashMap<>();
		for (String key : new String[] { "type", "title", "description", "listId", "listCode", "expiresAt" })
			copy.put(key, origin.get(key));
		Map<String, Object> originInfo = new HashMap<>();
		originInfo.put("id", originId);
		originInfo.put("title", origin.get("title"));
		copy.put("id", card.getKey());
		copy.put("originBounty", originInfo);
		copy.put("creator", me);
		copy.put("owner", me);
		copy.put("reward", data.get("reward") != null ? data.get("reward") : origin.get("reward"));
		copy.put("state", Bounty.BountyState.DRAFT.name());
		copy.put("createdAt", now);
		copy.put("updatedAt", now);
		card.setValue(Map.of("bounty", copy), KeyUtils.getPriority(JsonUtils.MAPPER.convertValue(copy, Bounty.class)));

		Map<String, Object> info = new HashMap<>();
		info.put("bountyId", card.getKey());
		info.put("creatorId", uid);
		info.put("state", copy.get("state"));
		info.put("createdAt", now);
		String streamCopy = "userStreams/" + uid + "/" + originId + "/bounty";
		if (read(streamCopy) != null) db.getReference(streamCopy + "/rebounties/map/" + card.getKey()).setValue(info);
		return Map.of("rebountyInfo", info);
	}
}
