// Stand-in for the app's backend server: answers the requests the app puts on the database queue.
package co.fenlafen.server;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches queue/tasks. A task with answer=true (BaseService.reqTask) gets queue/answers/&lt;key&gt; =
 * {data: handler's answer} or {error: message}; other tasks stay recorded in the queue. Handlers work on
 * the plain tree (Map, List, String, Long…) and are keyed by the task's action name.
 */
public class QueueBackend {
	static final String TASKS = "queue/tasks";
	static final String ANSWERS = "queue/answers";

	/** Computes a request's answer from the database; throwing answers with the exception's message. */
	public interface Handler {
		Object answer(String uid, Map<String, Object> data) throws Exception;
	}

	private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

	static {
		HANDLERS.put("LIST_BOUNTY_DISTRIBUTION_TARGETS", QueueBackend::listDistributionTargets);
		HANDLERS.put("FETCH_BOUNTY", BountyBackend::fetchBounty);
		HANDLERS.put("GET_LIST", BountyBackend::getList);
		HANDLERS.put("CREATE_BOUNTY_LINK", BountyBackend::createBountyLink);
		HANDLERS.put("INVOICE_BOUNTY", BountyBackend::invoiceBounty);
		HANDLERS.put("LIST_BOUNTY_PAYEE_CANDIDATES", BountyBackend::listPayeeCandidates);
		HANDLERS.put("REBOUNTY_BOUNTY", BountyBackend::rebountyBounty);
	}

	private static final ValueEventListener LISTENER = new ValueEventListener() {
		@Override
		public void onDataChange(@NonNull DataSnapshot snapshot) {
			for (DataSnapshot task : snapshot.getChildren()) answer(task);
		}

		@Override
		public void onCancelled(@NonNull DatabaseError error) {
		}
	};

	/** Starts watching the queue; call again after FirebaseDatabase.resetForTests() (it drops listeners). */
	public static synchronized void start() {
		DatabaseReference tasks = FirebaseDatabase.getInstance().getReference(TASKS);
		tasks.removeEventListener(LISTENER);
		tasks.addValueEventListener(LISTENER);
	}

	private static void answer(DataSnapshot task) {
		if (!Boolean.TRUE.equals(task.child("answer").getValue(Boolean.class))) return;
		if (read(ANSWERS + "/" + task.getKey()) != null) return;
		String action = task.child("action").getValue(String.class);
		Map<String, Object> answer = new HashMap<>();
		try {
			Handler handler = HANDLERS.get(action);
			if (handler == null) throw new UnsupportedOperationException("unknown action " + action);
			Object data = task.child("data").getValue();
			answer.put("data", handler.answer(task.child("uid").getValue(String.class),
					data instanceof Map ? asMap(data) : new HashMap<>()));
		}
		catch (Exception e) {
			answer.put("error", String.valueOf(e.getMessage()));
		}
		answer.put("answeredAt", System.currentTimeMillis());
		FirebaseDatabase.getInstance().getReference(ANSWERS).child(task.getKey()).setValue(answer);
	}

	/** The plain value at a path, null when there is none. */
	public static Object read(String path) {
		Object[] value = new Object[1];
		FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot snapshot) {
				value[0] = snapshot.getValue();
			}

			@Override
			public void onCancelled(@NonNull DatabaseError error) {
			}
		});
		return value[0];
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> asMap(Object node) {
		return node instanceof Map ? (Map<String, Object>) node : new HashMap<>();
	}

	/** The children of a map-like or array-like node. */
	static Collection<?> children(Object node) {
		if (node instanceof Map) return ((Map<?, ?>) node).values();
		return node instanceof List ? (List<?>) node : new ArrayList<>();
	}

	/** The global targets and my company's, those limited to other post types left out: {list: [area…]} */
	static Object listDistributionTargets(String uid, Map<String, Object> data) {
		if (uid == null) throw new IllegalStateException("not signed in");
		Object type = data.get("bountyType");
		List<Object> list = new ArrayList<>();
		List<Object> nodes = new ArrayList<>(children(read("distributionTargets/global")));
		Object companyId = read("users/" + uid + "/company/id");
		if (companyId != null) nodes.addAll(children(read("distributionTargets/companies/" + companyId)));
		for (Object node : nodes) {
			Map<String, Object> target = asMap(node);
			Collection<?> types = children(target.get("bountyTypes"));
			if (type != null && !types.isEmpty() && !types.contains(type)) continue;
			Map<String, Object> area = new HashMap<>(target);
			area.remove("bountyTypes");
			list.add(area);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("list", list);
		return result;
	}
}
