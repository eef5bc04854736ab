package co.fenlafen.android.ui;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.Lists;
import co.fenlafen.android.model.Op;
import co.fenlafen.android.service.OpManager;
import co.fenlafen.android.service.Services;

/**
 * The lists posts are shown in, as the settings define them.
 */
public class ListManager {

    /** An action that shows a list: "list:{listId}" */
    public static final String LIST_ACTION = "list:";

    /** The lists come from the signed-in user's settings */
    public ListManager(Context context) {
    }

    /**
     * The settings' lists a new post of the type can go in: plain lists for any type or that type,
     * viewable; with withStream, the stream lists as well
     */
    public List<Lists.ListDef> getPostableListDefs(Bounty.BountyType type, boolean withStream) {
        List<Lists.ListDef> postable = new ArrayList<>();
        List<Lists.ListDef> lists = Services.get().getUserService().getSettings().getListDefs();
        for (Lists.ListDef list : lists == null ? Collections.<Lists.ListDef>emptyList() : lists) {
            boolean kindOk = list.getKindAsEnum() == Lists.ListKind.LIST || (withStream && list.isStream());
            Bounty.BountyType only = list.getFilterBountyTypeAsEnum();
            if (kindOk && (only == null || only == type) && isViewable(list, true)) {
                postable.add(list);
            }
        }
        return postable;
    }

    public static List<String> getListNames(List<Lists.ListDef> lists) {
        List<String> names = new ArrayList<>();
        for (Lists.ListDef list : lists) {
            names.add(list.getName());
        }
        return names;
    }

    /** The settings' list that the action names; null when it names none */
    public static Lists.ListDef getListDefFromAction(Context context, String action) {
        if (action == null || !action.startsWith(LIST_ACTION)) {
            return null;
        }
        String id = action.substring(LIST_ACTION.length());
        List<Lists.ListDef> lists = Services.get().getUserService().getSettings().getListDefs();
        if (lists != null) {
            for (Lists.ListDef list : lists) {
                if (list != null && id.equals(list.getId())) {
                    return list;
                }
            }
        }
        return null;
    }

    /** A web list needs its address; with checkOp, the list's op must be allowed too */
    public static boolean isViewable(Lists.ListDef listDef, boolean checkOp) {
        if (listDef.isWebview() && TextUtils.isEmpty(listDef.getUrl())) {
            return false;
        }
        Op op = Op.asEnum(listDef.getOp());
        return !checkOp || op == null || OpManager.isAllowed(op);
    }
}
