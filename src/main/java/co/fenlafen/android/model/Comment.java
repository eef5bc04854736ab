/*
 * Models a comment on a post or a response; newComment fills in only the text and identity mode.
 */
package co.fenlafen.android.model;

import com.google.firebase.database.Exclude;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.val;
import org.apache.commons.lang3.EnumUtils;

/** A comment on a post or a response. */
@Data
@NoArgsConstructor
public class Comment implements Identifiable {
	private String id;
	/** EntityType name of what is commented on */
	private String commentType;
	private String entityId;
	private String text;
	private User creator;
	private User author;
	private Reward reward;
	private IdentityMode identityMode;
	/**
	 * Defaults to the current time in milliseconds at construction, so a new comment carries its
	 * creation time; setCreatedAt overrides it.
	 */
	private long createdAt = System.currentTimeMillis();
	private Long editedAt;

	public static Comment newComment(String text, IdentityMode identityMode) {
		val comment = new Comment();
		comment.setText(text);
		comment.setIdentityMode(identityMode);
		return comment;
	}

	@Exclude
	public EntityType getEntityTypeAsEnum() {
		// A missing or unknown commentType counts as BOUNTY.
		return EnumUtils.getEnum(EntityType.class, commentType, EntityType.BOUNTY);
	}
}
