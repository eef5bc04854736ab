package co.fenlafen.android.service;

import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.EdgeApiData;
import co.fenlafen.android.model.GeoIPInfo;
import timber.log.Timber;

/** Facts about the device's surroundings and the system's catalogues, from the Edge API. */
public class SystemService extends BaseService {
	private GeoIPInfo geoIPInfo;

	SystemService(Services services) {
		super(services);
	}

	/** Where the device seems to be; the callback gets null when the lookup fails */
	public void getGeoIPInfo(Consumer<GeoIPInfo> callback) {
		if (geoIPInfo != null) {
			callback.accept(geoIPInfo);
			return;
		}
		addConsumer(toTask(getServices().getEdgeAPI().getGeoIPInfo()), result -> {
			if (result.isError()) Timber.w(result.getError().getException(), "GeoIP lookup failed");
			else geoIPInfo = result.getData();
			callback.accept(result.getData());
		});
	}

	/** The badges that can be given to a post; bounty is null for a new one */
	public void listBadges(Bounty bounty, Consumer<Result<EdgeApiData.ListBadgesResult>> callback) {
		addConsumer(toTask(getServices().getEdgeAPI().listBadges(bounty == null ? null : bounty.getId())), callback);
	}

	public void listPromotions(Bounty bounty, Consumer<Result<EdgeApiData.ListPromotionsResult>> callback) {
		addConsumer(toTask(getServices().getEdgeAPI().listPromotions(bounty == null ? null : bounty.getId())), callback);
	}
}
