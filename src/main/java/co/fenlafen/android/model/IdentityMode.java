package co.fenlafen.android.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.val;
import org.apache.commons.lang3.EnumUtils;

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
		return EnumUtils.getEnum(IdentityType.class, mode == null ? null : mode.identityType, IdentityType.REAL);
	}

	public enum IdentityType {
		REAL, ANONYMOUS, COMPANY
	}
}
