// Stand-in for the app's Edge API server (and its GeoIP lookup): a local HTTP server over the database stand-in.
package co.fenlafen.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static co.fenlafen.server.QueueBackend.asMap;
import static co.fenlafen.server.QueueBackend.read;

/**
 * Answers the EdgeAPI calls on 127.0.0.1 (a free port), computing each answer from the request (caller
 * in X-User-Id) and the database. {@link #start()} sets the system property fenlafen.edge.url.
 */
public class EdgeServer {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final Pattern BOUNTY = Pattern.compile("/bounties/([^/]+)/(share-link|calls)(?:/([^/]+)/answer)?");
	private static HttpServer server;

	/** Starts the server once; returns its base address. */
	public static synchronized String start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			}
			catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/", EdgeServer::handle);
			server.start();
		}
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("fenlafen.edge.url", url);
		return url;
	}

	private static void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object body;
		try {
			body = route(ex, ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("X-User-Id"));
		}
		catch (HttpError e) {
			status = e.status;
			body = Map.of("error", e.getMessage());
		}
		catch (RuntimeException e) {
			status = 500;
			body = Map.of("error", String.valueOf(e));
		}
		byte[] out = JSON.writeValueAsBytes(body);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static Object route(HttpExchange ex, String path, String uid) throws IOException {
		if (path.equals("/geoip")) return geoIp(ex, uid);
		if (path.equals("/orders") && uid != null) return createOrder(uid, asMap(JSON.readValue(ex.getRequestBody(), Map.class)));
		String query = ex.getRequestURI().getQuery();
		String bountyId = query != null && query.startsWith("bountyId=") ? query.substring(9) : null;
		if (path.equals("/badges") && uid != null) return listBadges(bountyId);
		if (path.equals("/promotions") && uid != null) return listPromotions(uid);
		Matcher m = BOUNTY.matcher(path);
		if (!m.matches() || !"POST".equals(ex.getRequestMethod())) throw new HttpError(404, "no such call: " + path);
		if (uid == null) throw new HttpError(401, "not signed in");
		bountyId = m.group(1);
		if (m.group(3) != null) return answerCall(uid, bountyId, m.group(3));
		Map<String, Object> bounty = findBounty(uid, bountyId);
		if (m.group(2).equals("share-link")) {
			Map<String, Object> r = new HashMap<>();
			r.put("bountyId", bountyId);
			r.put("link", "https://fenlafen.co/b/" + bountyId + "?ref=" + uid);
			return r;
		}
		return placeCall(uid, bountyId, bounty);
	}

	/** The caller's stored country and city, else the country of the Accept-Language header */
	private static Object geoIp(HttpExchange ex, String uid) {
		Map<String, Object> user = uid == null ? Map.of() : asMap(read("users/" + uid));
		String country = (String) user.get("countryCode");
		String city = country == null ? null : (String) user.get("city");
		if (country == null) {
			String lang = ex.getRequestHeaders().getFirst("Accept-Language");
			country = lang == null ? "" : Locale.forLanguageTag(lang.split(",")[0].trim()).getCountry();
		}
		if (country.isEmpty()) throw new HttpError(404, "location unknown");
		Map<String, Object> r = new HashMap<>();
		r.put("ip", ex.getRemoteAddress().getAddress().getHostAddress());
		r.put("country_code", country);
		r.put("country_name", new Locale("", country).getDisplayCountry(Locale.ENGLISH));
		r.put("city", city);
		return r;
	}

	/** The catalog's badges (badgeCatalog/<TYPE>) less those the post already has */
	private static Object listBadges(String bountyId) {
		String sent = bountyId == null ? null : BountyBackend.findSent(bountyId);
		Map<String, Object> has = asMap(asMap(asMap(sent == null ? null : read(sent)).get("badges")).get("types"));
		List<Object> rows = new ArrayList<>();
		asMap(read("badgeCatalog")).forEach((type, info) -> {
			if (!has.containsKey(type)) rows.add(Map.of("badge", Map.of("type", type, "info", info)));
		});
		return Map.of("list", rows);
	}

	/** The unexpired offers (promotionalOffers) of the caller's company, or their own */
	private static Object listPromotions(String uid) {
		Object owner = asMap(asMap(read("users/" + uid)).get("company")).getOrDefault("id", uid);
		List<Object> rows = new ArrayList<>();
		asMap(read("promotionalOffers")).forEach((id, node) -> {
			Map<String, Object> offer = new HashMap<>(asMap(node));
			Object expiresAt = offer.get("expiresAt");
			if (!owner.equals(offer.get("ownerId")) || expiresAt instanceof Number && ((Number) expiresAt).longValue() < System.currentTimeMillis()) return;
			offer.put("id", id);
			rows.add(offer);
		});
		return Map.of("list", rows);
	}

	/** The post as the caller sees it (their stream) or as its creator sent it */
	private static Map<String, Object> findBounty(String uid, String bountyId) {
		Object bounty = read("userStreams/" + uid + "/" + bountyId + "/bounty");
		String sent = bounty == null ? BountyBackend.findSent(bountyId) : null;
		if (sent != null) bounty = read(sent);
		if (bounty == null) throw new HttpError(404, "no such post: " + bountyId);
		return asMap(bounty);
	}

	/**
	 * Opens a call room from the caller to the post's creator, recorded at calls/&lt;roomId&gt;; the creator's
	 * call on their own post (BountyService.placeCall) rings whoever got it (no callee).
	 */
	private static Object placeCall(String uid, String bountyId, Map<String, Object> bounty) {
		Object calleeId = asMap(bounty.get("creator")).get("id");
		if (uid.equals(calleeId)) calleeId = null;
		String roomId = FirebaseDatabase.getInstance().getReference("calls").push().getKey();
		Map<String, Object> call = new HashMap<>();
		call.put("bountyId", bountyId);
		call.put("callerId", uid);
		call.put("calleeId", calleeId);
		call.put("state", "RINGING");
		FirebaseDatabase.getInstance().getReference("calls").child(roomId).setValue(call);
		return callResult(roomId, call);
	}

	private static Object answerCall(String uid, String bountyId, String roomId) {
		Map<String, Object> call = asMap(read("calls/" + roomId));
		if (!bountyId.equals(call.get("bountyId"))) throw new HttpError(404, "no such call: " + roomId);
		if (!"RINGING".equals(call.get("state"))) throw new HttpError(409, "call is " + call.get("state"));
		if (uid.equals(call.get("callerId"))) throw new HttpError(409, "cannot answer your own call");
		call.put("state", "ANSWERED");
		call.put("answeredBy", uid);
		FirebaseDatabase.getInstance().getReference("calls").child(roomId).setValue(call);
		return callResult(roomId, call);
	}

	/** Orders the caller's open cart (users/<uid>/shoppingCartId), recorded at orders/<id>; the next cart is a new one */
	private static Object createOrder(String uid, Map<String, Object> cart) {
		if (cart.get("id") == null || !cart.get("id").equals(read("users/" + uid + "/shoppingCartId")))
			throw new HttpError(403, "not your open cart: " + cart.get("id"));
		int count = 0;
		for (Object quantity : asMap(cart.get("items")).values()) count += ((Number) quantity).intValue();
		if (count <= 0) throw new HttpError(400, "the cart is empty");
		String orderId = FirebaseDatabase.getInstance().getReference("orders").push().getKey();
		Map<String, Object> order = new HashMap<>();
		order.put("orderId", orderId);
		order.put("cartId", cart.get("id"));
		order.put("status", "PLACED");
		order.put("itemCount", count);
		order.put("items", cart.get("items"));
		FirebaseDatabase.getInstance().getReference("orders").child(orderId).setValue(order);
		FirebaseDatabase.getInstance().getReference("users/" + uid + "/shoppingCartId").removeValue();
		return order;
	}

	private static Map<String, Object> callResult(String roomId, Map<String, Object> call) {
		Map<String, Object> r = new HashMap<>();
		r.put("roomId", roomId);
		r.put("callUrl", "https://call.fenlafen.co/" + roomId);
		r.put("state", call.get("state"));
		r.put("callerId", call.get("callerId"));
		return r;
	}

	private static class HttpError extends RuntimeException {
		final int status;

		HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
