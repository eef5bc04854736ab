package co.fenlafen.android.model;

import java.util.Map;

import co.fenlafen.android.util.DataUtils;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A field's old and new value, as sent to the server. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Change {
	private Object oldValue;
	private Object newValue;

	/** {oldValue, newValue} as plain values (beans become maps, nulls are left out) */
	public Map<String, Object> toMap() {
		return DataUtils.toMap(this);
	}
}
