package co.fenlafen.android.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** My rebounty of a post. */
@Data
@NoArgsConstructor
public class RebountyResult {
	private Bounty.Rebounties.RebountyInfo rebountyInfo;
}
