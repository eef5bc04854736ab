package co.fenlafen.android.model;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/** An amount of money: the amount as plain decimal text and the currency's code. */
@Data
@NoArgsConstructor
public class Money {
	private String amount;
	private String currency;

	public Money(BigDecimal amount, Currency currency) {
		this.amount = amount == null ? null : amount.toPlainString();
		this.currency = currency == null ? null : currency.getCode();
	}
}
