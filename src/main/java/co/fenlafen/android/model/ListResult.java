package co.fenlafen.android.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** One page of a server list of posts. */
@Data
@NoArgsConstructor
public class ListResult {
	private List<Bounty> list = new ArrayList<>();
	private int total;
}
