/*
 * Holds an amount of points, storing the currency as its PointCurrency name and reading it back as
 * the enum.
 */
package co.fenlafen.android.model;

import com.google.firebase.database.Exclude;

import lombok.Data;
import lombok.NoArgsConstructor;

/** An amount of points in one currency. */
@Data
@NoArgsConstructor
public class Points {
	private int amount;
	private String currency;

	public Points(int amount, PointCurrency currency) {
		this.amount = amount;
		this.currency = currency == null ? null : currency.name();
	}

	@Exclude
	public PointCurrency getCurrencyAsEnum() {
		// Null when the stored name is null or matches no PointCurrency.
		return PointCurrency.asEnum(currency);
	}
}
