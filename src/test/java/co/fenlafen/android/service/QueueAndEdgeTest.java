/*
 * Runs the service layer against the servers that Servers.start brings up, using a Firebase
 * database that is reset before each test. It covers three paths: a queued request answered from
 * database contents, a queue action the server does not answer, and calls made through the system
 * service, edge API and remote config. Results from reqTask reach their consumer before it
 * returns, so the first two tests read them straight away. The remaining calls answer later on the
 * main looper, so that test polls with await before asserting.
 */
package co.fenlafen.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.Currency;
import co.fenlafen.android.model.DistributionTargetsResult;
import co.fenlafen.android.model.EdgeApiData;
import co.fenlafen.android.model.GeoIPInfo;
import co.fenlafen.server.QueueBackend;
import co.fenlafen.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class QueueAndEdgeTest {
    /**
     * An empty anonymous subclass built in setUp, used only to reach BaseService's request, queue
     * and consumer helpers.
     */
    private BaseService service;

    @Before
    public void setUp() {
        // Resetting before the servers start means writes from an earlier test, such as the IT
        // target added below, do not carry over.
        FirebaseDatabase.resetForTests();
        Servers.start();
        service = new BaseService(Services.get()) {
        };
    }

    /**
     * Collects each area's code in list order, so assertions check membership by code without
     * relying on how Area defines equality.
     */
    private static List<String> codes(DistributionTargetsResult r) {
        List<String> codes = new ArrayList<>();
        for (Bounty.Distribution.Area a : r.getList()) codes.add(a.getCode());
        return codes;
    }

    @Test
    public void requestIsAnsweredFromTheDatabase() {
        List<BaseService.Result<DistributionTargetsResult>> got = new ArrayList<>();
        // The trailing arguments are key/value pairs, here a null bountyId and a bountyType of
        // NEWS. Task.getResult throws IllegalStateException on an unfinished task, so the next
        // lines rely on the answer having arrived before reqTask returns.
        Task<DistributionTargetsResult> task = service.reqTask(DistributionTargetsResult.class, got::add,
                QueueAction.LIST_BOUNTY_DISTRIBUTION_TARGETS, "bountyId", null, "bountyType", "NEWS");

        assertTrue(got.get(0).hasData());
        List<String> codes = codes(task.getResult());
        // global and company targets; acme-bakers is for JOB and SURVEY posts only
        assertTrue(codes.containsAll(List.of("FR", "ES", "FR-69", "acme-staff")));
        assertFalse(codes.contains("acme-bakers"));

        // a target added to the database shows in the next answer
        FirebaseDatabase.getInstance().getReference("distributionTargets/global/t9/code").setValue("IT");
        // This request has a null consumer and no data pairs. The new IT code still shows up, so
        // the answer is rebuilt from the database on each request.
        assertTrue(codes(service.reqTask(DistributionTargetsResult.class, null,
                QueueAction.LIST_BOUNTY_DISTRIBUTION_TARGETS).getResult()).contains("IT"));
    }

    @Test
    public void requestWithoutServerAnswerFailsAndQueueOnlyTasksStay() {
        List<BaseService.Result<Object>> got = new ArrayList<>();
        // No server answers REPORT_BOUNTY, so the consumer gets an error result whose message
        // contains "unknown action".
        service.reqTask(Object.class, got::add, QueueAction.REPORT_BOUNTY, "bountyId", "b1");
        assertTrue(got.get(0).isError());
        assertTrue(got.get(0).getError().getException().getMessage().contains("unknown action"));

        // addToQueue returns a reference whose key names the stored task node. The node holds the
        // action name, the signed-in uid, and the data pairs as a map.
        String key = service.addToQueue(QueueAction.LIKE_BOUNTY, "bountyId", "b1", "likedAt", 5L).getKey();
        Map<?, ?> task = (Map<?, ?>) QueueBackend.read("queue/tasks/" + key);
        assertEquals("LIKE_BOUNTY", task.get("action"));
        assertEquals("u-alice", task.get("uid"));
        assertEquals(Map.of("bountyId", "b1", "likedAt", 5L), task.get("data"));
        // A queue-only action leaves no node under queue/answers for its key.
        assertEquals(null, QueueBackend.read("queue/answers/" + key));
    }

    @Test
    public void edgeCallsAnswerFromRequestAndData() throws Exception {
        List<GeoIPInfo> geo = new ArrayList<>();
        Services.get().getSystemService().getGeoIPInfo(geo::add);
        await(geo);
        assertEquals("FR", geo.get(0).getCountry_code());
        assertEquals("Lyon", geo.get(0).getCity());

        List<BaseService.Result<EdgeApiData.ShareLinkResult>> link = new ArrayList<>();
        // toTask wraps the edge call and addConsumer delivers its Result to the list. An unknown
        // link id gives an error whose message contains 404.
        service.addConsumer(service.toTask(Services.get().getEdgeAPI().createShareLink("nope")), link::add);
        await(link);
        assertTrue(link.get(0).getError().getException().getMessage().contains("404"));

        // my company's unexpired offers only
        List<BaseService.Result<EdgeApiData.ListPromotionsResult>> promos = new ArrayList<>();
        Services.get().getSystemService().listPromotions(null, promos::add);
        await(promos);
        List<String> ids = new ArrayList<>();
        promos.get(0).getData().getList().forEach(p -> ids.add(p.getId()));
        // List equality also checks order, so p1 must come before p2.
        assertEquals(List.of("p1", "p2"), ids);

        assertEquals(13, Services.get().getRemoteConfig().minAge());
        // The cap is looked up per currency, giving 5000 for USD and 1000 for GBP.
        assertEquals(5000, Services.get().getRemoteConfig().getMaxAmount(new Currency("USD")));
        assertEquals(1000, Services.get().getRemoteConfig().getMaxAmount(new Currency("GBP")));
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each pass so posted
     * callbacks run. On timeout it returns quietly, so a late answer shows up as an
     * IndexOutOfBoundsException at get(0).
     */
    private static void await(List<?> results) throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
