package co.fenlafen.android.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.firebase.database.Exclude;

import androidx.annotation.NonNull;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.EnumUtils;

/**
 * Settings common to users and companies: which ops are on (per op name), per-role overrides, and
 * how the company shows.
 */
@Data
@NoArgsConstructor
public class BaseSettings {
	/** op name → allowed */
	private Map<String, Boolean> ops;
	/** role → (op name → allowed); wins over {@link #ops} for users of that role */
	private Map<String, Map<String, Boolean>> roleOps;
	private String companyVisibility;
	/** NavModeInfo.NavMode name; DRAWER when null or unknown */
	private String navMode;
	/** Drawer items: built-ins adjusted by id (enum name), others added */
	private List<DrawerItemDef> drawerItemDefs;
	/** The lists posts can be shown in */
	private List<Lists.ListDef> listDefs;
	private LookAndFeelDef lookAndFeel;

	@NonNull
	public List<DrawerItemDef> getDrawerItemDefs() {
		return drawerItemDefs != null ? drawerItemDefs : new ArrayList<>();
	}

	@Exclude
	public NavModeInfo.NavMode getNavModeAsEnum() {
		return EnumUtils.getEnum(NavModeInfo.NavMode.class, navMode, NavModeInfo.NavMode.DRAWER);
	}

	@Exclude
	public CompanyVisibility getCompanyVisibilityAsEnum() {
		return EnumUtils.getEnum(CompanyVisibility.class, companyVisibility, CompanyVisibility.VISIBLE);
	}

	public enum CompanyVisibility {
		VISIBLE, HIDDEN
	}

	public static class NavModeInfo {
		/** How the app navigates: only DRAWER lets the drawer open */
		public enum NavMode {
			DRAWER, TABS, BOTTOM_BAR
		}
	}

	/** A drawer item from settings; orders, ops and actions override a built-in item of the same id. */
	@Data
	@NoArgsConstructor
	public static class DrawerItemDef {
		private String id;
		/** blank or dashes only: a separator */
		private String label;
		/** Iconics name (gmd_…), or an image URI when it holds ':' */
		private String icon;
		/** e.g. "list:{listId}" or a web address */
		private String action;
		/** Op name that must be allowed */
		private String op;
		/** negative: not shown */
		private Double order;
		/** WALLET or LEGAL: shown inside that item */
		private String parentId;
		private List<ItemDefVisibilityInfo> visibilityInfos;
	}

	@Data
	@NoArgsConstructor
	public static class LookAndFeelDef {
		private String drawerHeaderBkgndUrl;
	}

	/** Who may see an item: users of {@code role} (any role when null) are allowed or not. */
	@Data
	@NoArgsConstructor
	public static class ItemDefVisibilityInfo {
		private String role;
		private boolean allow;
	}
}
