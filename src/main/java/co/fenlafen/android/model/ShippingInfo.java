package co.fenlafen.android.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Where and how an order is shipped. */
@Data
@NoArgsConstructor
public class ShippingInfo {
	private String name;
	private String address;
	private String trackingNumber;
}
