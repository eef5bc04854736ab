/*
 * Typed old and new value pairs for a post's order, one Changes per order field.
 */
package co.fenlafen.android.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Typed changes of a post's parts. */
public class BountyChanges {
	@Data
	@NoArgsConstructor
	public static class OrderChanges {
		/**
		 * A string pair, like the status field of Bounty.Order.
		 */
		private Changes<String> status;
		private Changes<ShippingInfo> shippingInfo;
	}

	@Data
	@NoArgsConstructor
	public static class Changes<T> {
		private T oldValue;
		private T newValue;
	}
}
