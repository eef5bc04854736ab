package co.fenlafen.android.model;

import java.util.List;
import java.util.Map;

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
	/** The user's own lists by id */
	private Map<String, Lists.ListDef> customLists;

	/** My list of that id, null when I have none */
	public Lists.ListDef getEffectiveCustomList(String listId) {
		return customLists == null || listId == null ? null : customLists.get(listId);
	}
}
