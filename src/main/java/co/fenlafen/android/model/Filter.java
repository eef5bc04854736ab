package co.fenlafen.android.model;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** What a server list is narrowed to; extras are free-form. */
@Data
@NoArgsConstructor
public class Filter {
	private String bountyType;
	private String state;
	private Map<String, Object> extras;
}
