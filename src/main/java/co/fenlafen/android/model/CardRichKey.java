package co.fenlafen.android.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A pointer to a card (e.g. a favorite) with what is needed to find and sort it. */
@Data
@NoArgsConstructor
public class CardRichKey {
	private String cardType;
	private String creatorId;
	private String bountyId;
	private String listId;
	private boolean outbound;
	private String userSpecial;
	private String companySpecial;
}
