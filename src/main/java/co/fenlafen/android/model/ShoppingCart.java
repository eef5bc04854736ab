package co.fenlafen.android.model;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.val;

/** What the user is about to order: product id → quantity. */
@Data
@NoArgsConstructor
public class ShoppingCart {
	private String id;
	private Map<String, Integer> items;

	public void assertValid() throws ShoppingCartValidationException {
		if (items == null || items.isEmpty()) throw new ShoppingCartValidationException("the cart is empty");
		for (val e : items.entrySet())
			if (e.getValue() == null || e.getValue() <= 0)
				throw new ShoppingCartValidationException("bad quantity of " + e.getKey());
	}

	public static class ShoppingCartValidationException extends Exception {
		public ShoppingCartValidationException(String message) {
			super(message);
		}
	}
}
