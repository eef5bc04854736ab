package co.fenlafen.android.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A user's list of contacts. */
@Data
@NoArgsConstructor
public class UserContactList {
	private String id;
	private String name;
}
