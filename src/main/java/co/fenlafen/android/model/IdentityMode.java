package co.fenlafen.android.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.val;

/** How the author shows on what they write: by name, anonymously or as the company. */
@Data
@NoArgsConstructor
public class IdentityMode {
	/** IdentityType name */
	private String identityType;

	public IdentityMode(IdentityType identityType) {
		this.identityType = identityType.name();
	}

	/** The comment's identity type; REAL when it has none */
	public static IdentityType getIdentityTypeAsEnum(Comment comment) {
		val mode = comment.getIdentityMode();
		try {
			return mode == null || mode.identityType == null ? IdentityType.REAL : IdentityType.valueOf(mode.identityType);
		}
		catch (IllegalArgumentException e) {
			return IdentityType.REAL;
		}
	}

	public enum IdentityType {
		REAL, ANONYMOUS, COMPANY
	}
}
