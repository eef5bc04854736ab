package co.fenlafen.android.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A promotional offer a company can give as a reward. */
@Data
@NoArgsConstructor
public class Promotion {
	private String id;
	private String description;
	private String ownerId;
	private Long expiresAt;
}
