package co.fenlafen.android.util;

import androidx.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

import co.fenlafen.android.ui.PhoneNumberView;

/** Places and countries. */
public class LocationUtils {

    /** Makes the phone field read numbers of the country (ISO code as GeoIP gives it); no country keeps the current one */
    public static void refreshPhoneCountry(PhoneNumberView phoneView, @Nullable String countryCode) {
        if (phoneView != null && StringUtils.isNotBlank(countryCode)) {
            phoneView.setCountry(countryCode.toUpperCase(Locale.ROOT));
        }
    }
}
