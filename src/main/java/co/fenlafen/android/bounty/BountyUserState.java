package co.fenlafen.android.bounty;

import co.fenlafen.android.model.Bounty;

/** Whether the post is open to the user's actions right now. */
public enum BountyUserState {
    ACTIVE, IN_ACTIVE;

    public static BountyUserState of(Bounty bounty) {
        return bounty.getStateAsEnum() == Bounty.BountyState.ACTIVE ? ACTIVE : IN_ACTIVE;
    }
}
