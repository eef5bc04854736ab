package co.fenlafen.android.model;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/** The signed-in user's settings. */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class Settings extends BaseSettings {
	private Currency myCurrency = new Currency("USD");
	private Integer maxMoneyAmount;
	private Integer maxFundraisingAmount;
	/** RewardType names a post may offer, in order; money and points when null */
	private List<String> rewardTypes;

	/** My list (of listDefs) of that id, null when I have none */
	public Lists.ListDef getEffectiveCustomList(String listId) {
		if (listId != null && getListDefs() != null)
			for (Lists.ListDef list : getListDefs())
				if (listId.equals(list.getId())) return list;
		return null;
	}
}
