// Stand-in for the old Places API's AutocompletePrediction (play-services-places, not served).
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public class AutocompletePrediction {
    private final String placeId;
    private final String fullText;

    AutocompletePrediction(String placeId, String fullText) {
        this.placeId = placeId;
        this.fullText = fullText;
    }

    public String getPlaceId() {
        return placeId;
    }

    /** The place's full name; matches are not styled here */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return fullText;
    }
}
