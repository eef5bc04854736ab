package co.fenlafen.android.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A money currency by its ISO code. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Currency {
	private String code;

	@Override
	public String toString() {
		return code;
	}
}
