/*
 * Supplies an autocomplete field with place predictions for the typed text. The Filter runs the
 * lookup off the UI thread through getAutocomplete, which waits on the Places API and copies the
 * predictions into a list. publishResults then replaces the adapter's items on the UI thread.
 * Every lookup uses the client, bounds and filter given to the constructor.
 */
package co.fenlafen.android.ui;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/** Suggests places (as the filter allows) for the typed text, from the Places Geo Data API. */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {
    private final GoogleApiClient googleApiClient;
    private final LatLngBounds bounds;
    private final AutocompleteFilter placeFilter;

    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
        this.googleApiClient = googleApiClient;
        this.bounds = bounds;
        this.placeFilter = filter;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The base row supplies the layout, and its text is replaced with the prediction's full
        // text with no style spans (null).
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getFullText(null));
        return row;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint, as from a cleared field, gives an empty list without a
                // lookup.
                results.values = constraint == null ? new ArrayList<>() : getAutocomplete(constraint.toString());
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With notifying off, clear and addAll do not each refresh the list; the single
                // notifyDataSetChanged at the end does, and it also turns notifying back on.
                setNotifyOnChange(false);
                clear();
                if (results.values != null) { // null when filtering failed
                    addAll((List<AutocompletePrediction>) results.values);
                }
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // This is the text put into the field when the user picks a suggestion.
                return ((AutocompletePrediction) resultValue).getFullText(null);
            }
        };
    }

    /** Runs on the filter's thread (waits up to 60 s; not at all on the UI thread); none when the lookup fails */
    private List<AutocompletePrediction> getAutocomplete(String query) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        AutocompletePredictionBuffer buffer = Places.GeoDataApi.getAutocompletePredictions(googleApiClient, query, bounds, placeFilter)
                .await(Looper.myLooper() == Looper.getMainLooper() ? 0 : 60, TimeUnit.SECONDS);
        // A failed status is logged and the empty list is returned, so no suggestions show.
        if (buffer.getStatus().isSuccess()) {
            for (AutocompletePrediction prediction : buffer) {
                predictions.add(prediction);
            }
        } else {
            Timber.w("place predictions failed: %s", buffer.getStatus());
        }
        // The buffer is released on both paths, after its predictions have been read.
        buffer.release();
        return predictions;
    }
}
