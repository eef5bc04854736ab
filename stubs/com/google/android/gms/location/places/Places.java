// Stand-in for the old Places API's entry point (play-services-places, not served): GEO_DATA_API for
// GoogleApiClient and a GeoDataApi that predicts regions from a small built-in list, without a server.
package com.google.android.gms.location.places;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Places {
    private static final Api.ClientKey<PlacesClient> KEY = new Api.ClientKey<>();

    public static final Api<PlacesOptions> GEO_DATA_API = new Api<>("Places.GEO_DATA_API",
            new Api.AbstractClientBuilder<PlacesClient, PlacesOptions>() {
                @Override
                public PlacesClient buildClient(Context context, Looper looper, ClientSettings settings, PlacesOptions options,
                                                GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
                    return new PlacesClient(context, looper, settings, callbacks, listener);
                }
            }, KEY);

    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }

    public static final class PlacesOptions implements Api.ApiOptions.NotRequiredOptions {
    }

    public static final class GeoDataApi {
        /** "name, country" of the regions known here */
        private static final String[] REGIONS = {
                "France", "Spain", "Italy", "Germany", "United Kingdom", "Auvergne-Rhône-Alpes, France",
                "Île-de-France, France", "Rhône, France", "Lyon, France", "Paris, France", "Catalonia, Spain",
                "Madrid, Spain", "Lombardy, Italy", "Bavaria, Germany", "London, United Kingdom"};

        /** Regions whose name or a word of it starts with the query (case-insensitive), best first */
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                     LatLngBounds bounds, AutocompleteFilter filter) {
            // Unlike the library, which sends the query, bounds and filter to the Places service,
            // this matches the query only against REGIONS and ignores bounds and filter; an empty
            // or blank query gives no predictions.
            String q = query.trim().toLowerCase(Locale.ROOT);
            List<AutocompletePrediction> starts = new ArrayList<>(), words = new ArrayList<>();
            for (String region : q.isEmpty() ? new String[0] : REGIONS) {
                String name = region.toLowerCase(Locale.ROOT);
                if (name.startsWith(q)) starts.add(new AutocompletePrediction("region:" + region, region));
                else if (name.contains(" " + q) || name.contains("-" + q)) words.add(new AutocompletePrediction("region:" + region, region));
            }
            starts.addAll(words);
            // The result is ready at once, whereas the library's completes only after the service
            // answers.
            return PendingResults.immediatePendingResult(new AutocompletePredictionBuffer(starts));
        }
    }

    /** The client GoogleApiClient builds for GEO_DATA_API; it never reaches a service here */
    static final class PlacesClient extends GmsClient<IInterface> {
        PlacesClient(Context context, Looper looper, ClientSettings settings,
                     GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
            super(context, looper, 67, settings, callbacks, listener);
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.location.places.GeoDataApi";
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.location.places.internal.IGooglePlacesService";
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            // Returns no interface, so this client is never bound to a service.
            return null;
        }
    }
}
