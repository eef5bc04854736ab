package co.fenlafen.android.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A person or a company as other records refer to it. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class User {
	private String id;
	private String name;
	private String avatar;

	@Override
	public String toString() {
		return name != null ? name : String.valueOf(id);
	}
}
