package co.fenlafen.android.bounty;

import co.fenlafen.android.model.Bounty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Where a new post is created from: the group it must go to and the post it belongs under, when any. */
@Data
@NoArgsConstructor
public class BountyCreationContext {
    private TargetGroup targetGroup;
    private String parentBountyId;

    /** A distribution group (an area of the distribution targets) */
    @Data
    @NoArgsConstructor
    public static class TargetGroup {
        private String type;
        private String code;
        private String name;

        Bounty.Distribution.Area toArea() {
            Bounty.Distribution.Area area = new Bounty.Distribution.Area();
            area.setType(type);
            area.setCode(code);
            area.setText(name);
            return area;
        }
    }
}
