package co.fenlafen.android.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Where the device seems to be, as the GeoIP lookup answers (JSON names). */
@Data
@NoArgsConstructor
public class GeoIPInfo {
	private String ip;
	private String country_code;
	private String country_name;
	private String city;
}
