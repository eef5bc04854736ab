package co.fenlafen.android.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import co.fenlafen.android.bounty.BountyUiFeature;
import co.fenlafen.android.bounty.BountyUiType;
import co.fenlafen.android.model.BaseSettings;
import co.fenlafen.android.model.Op;
import lombok.val;

/** Decides which operations the signed-in user may do, from their settings and role. */
public class OpManager {

	private static String getMyRole() {
		val data = Services.get().getUserService().getMyUserDataOpt();
		return data == null ? null : data.getRole();
	}

	/** The settings for my role decide, then the general settings, then the op's default */
	public static boolean isAllowed(Op op) {
		val settings = Services.get().getUserService().getSettings();
		val role = getMyRole();
		if (role != null && settings.getRoleOps() != null && settings.getRoleOps().get(role) != null) {
			val allowed = settings.getRoleOps().get(role).get(op.name());
			if (allowed != null) return allowed;
		}
		if (settings.getOps() != null && settings.getOps().get(op.name()) != null)
			return settings.getOps().get(op.name());
		return op.allowedByDefault;
	}

	/**
	 * Whether a section of the create-post screen is on for the type: the settings' ops (my role's
	 * first) may switch "TYPE:FEATURE" or "FEATURE" on or off; else the feature's own default.
	 */
	public static boolean isFeatureEnabled(BountyUiType type, BountyUiFeature feature) {
		val settings = Services.get().getUserService().getSettings();
		val role = getMyRole();
		val roleOps = role == null || settings.getRoleOps() == null ? null : settings.getRoleOps().get(role);
		for (val ops : Arrays.asList(roleOps, settings.getOps())) {
			if (ops == null) continue;
			Boolean on = ops.get(type.name() + ":" + feature.name());
			if (on == null) on = ops.get(feature.name());
			if (on != null) return on;
		}
		return feature.appliesTo(type);
	}

	/**
	 * The info for my role decides, else one without a role, else defaultValue.
	 *
	 * @param allow whether an info allows
	 */
	public static <T extends BaseSettings.ItemDefVisibilityInfo> boolean isAllowedByRole(Collection<T> infos, Function<T, Boolean> allow, boolean defaultValue) {
		if (infos == null) return defaultValue;
		val role = getMyRole();
		T anyRole = null;
		for (T info : infos) {
			if (info.getRole() == null) {
				if (anyRole == null) anyRole = info;
			}
			else if (info.getRole().equals(role)) return decide(info, allow, defaultValue);
		}
		return anyRole == null ? defaultValue : decide(anyRole, allow, defaultValue);
	}

	private static <T> boolean decide(T info, Function<T, Boolean> allow, boolean defaultValue) {
		val allowed = allow.apply(info);
		return allowed != null ? allowed : defaultValue;
	}
}
