package co.fenlafen.android.model;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The signed-in user's own record: who they are, their company and what they entered at signup. */
@Data
@NoArgsConstructor
public class UserData {
	private User myself;
	/** The company the user works for, null for a private user */
	private User company;
	/** Set when the user owns the company (or themself) */
	private User owner;
	private User influencers;
	/** The user's role in the company, e.g. OWNER, ADMIN, MEMBER */
	private String role;

	private String countryCode;
	private String city;
	private String address;
	private String postalCode;
	private String dob;
	private String validatedPhone;
	private String gender;
	private Legal legal;

	/** Balance per PointCurrency name */
	private Map<String, Integer> points;
	private String shoppingCartId;

	/** The POINTS balance in a user's data, null when unknown */
	public static Integer pointsBalance(UserData data) {
		return data == null || data.getPoints() == null ? null : data.getPoints().get(PointCurrency.POINTS.name());
	}

	@Data
	@NoArgsConstructor
	public static class Legal {
		private Long agreedAt;
		private String termsVersion;
	}
}
