// Stand-in for Google Maps' LatLngBounds (play-services-maps, not served): only passed through, as null.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
}
