package co.fenlafen.android.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** What paying a post's reward comes to. */
@Data
@NoArgsConstructor
public class PaymentSummary {
	private String bountyId;
	private String responseId;
	private Reward reward;
	private int payees;
	/** The reward times the payees */
	private Reward total;
}
