package co.fenlafen.android.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The areas a post can be sent to. */
@Data
@NoArgsConstructor
public class DistributionTargetsResult {
	private List<Bounty.Distribution.Area> list;
}
