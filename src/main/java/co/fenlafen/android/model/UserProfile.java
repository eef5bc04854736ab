package co.fenlafen.android.model;

import com.google.firebase.database.Exclude;

/** Profile fields shared by users; level-1 id is the user's own id. */
public class UserProfile {

	@Exclude
	public String getLevel1Id() {
		return null;
	}

	public enum Gender {
		MALE, FEMALE;

		public static Gender asEnum(String value) {
			for (Gender g : values())
				if (g.name().equalsIgnoreCase(value)) return g;
			return null;
		}
	}
}
