package co.fenlafen.android.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The link that opens a post. */
@Data
@NoArgsConstructor
public class BountyLinkResult {
	private String bountyId;
	private String url;
}
