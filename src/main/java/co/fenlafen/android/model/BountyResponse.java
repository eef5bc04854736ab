/*
 * Stores one answer to a post: its ids, text, creator and creation time, with the state kept as a
 * string so any value loads.
 */
package co.fenlafen.android.model;

import com.google.firebase.database.Exclude;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.EnumUtils;

/** An answer to a post. */
@Data
@NoArgsConstructor
public class BountyResponse {
	private String id;
	private String bountyId;
	/** ResponseState name */
	private String state;
	private String text;
	private User creator;
	private long createdAt;

	/** The state; NONE when unknown */
	@Exclude
	public ResponseState getStateAsEnum() {
		// EnumUtils returns the default for a null name too, so a response with no state reads as
		// NONE.
		return EnumUtils.getEnum(ResponseState.class, state, ResponseState.NONE);
	}

	public enum ResponseState {
		NONE, PENDING, ACCEPTED, REJECTED, RETRACTED
	}
}
