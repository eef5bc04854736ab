package co.fenlafen.android.util;

import android.content.Context;

import co.fenlafen.android.R;
import co.fenlafen.android.model.UserData;
import co.fenlafen.android.service.Services;

/** Members of the user's company. */
public class MemberUtils {
	/** My company's name, or "your team" without one */
	public static String getTeamCompanyName(Context context) {
		UserData data = Services.get().getUserService().getMyUserDataOpt();
		return data != null && data.getCompany() != null && data.getCompany().getName() != null
				? data.getCompany().getName() : context.getString(R.string.lbl_your_team);
	}
}
