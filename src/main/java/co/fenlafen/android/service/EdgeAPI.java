package co.fenlafen.android.service;

import co.fenlafen.android.model.EdgeApiData;
import co.fenlafen.android.model.GeoIPInfo;
import co.fenlafen.android.model.ShoppingCart;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The app's HTTP API (see Services.getEdgeAPI for its address). */
public interface EdgeAPI {

	@GET("geoip")
	Call<GeoIPInfo> getGeoIPInfo();

	@POST("bounties/{bountyId}/share-link")
	Call<EdgeApiData.ShareLinkResult> createShareLink(@Path("bountyId") String bountyId);

	@POST("bounties/{bountyId}/calls")
	Call<EdgeApiData.PlaceCallResult> placeCall(@Path("bountyId") String bountyId);

	@POST("bounties/{bountyId}/calls/{roomId}/answer")
	Call<EdgeApiData.AnswerCallResult> answerCall(@Path("bountyId") String bountyId, @Path("roomId") String roomId);

	@POST("orders")
	Call<EdgeApiData.OrderResult> createOrder(@Body ShoppingCart cart);

	/** The badges that can be given to the post (all kinds for a new one) */
	@GET("badges")
	Call<EdgeApiData.ListBadgesResult> listBadges(@Query("bountyId") String bountyId);

	@GET("promotions")
	Call<EdgeApiData.ListPromotionsResult> listPromotions(@Query("bountyId") String bountyId);
}
