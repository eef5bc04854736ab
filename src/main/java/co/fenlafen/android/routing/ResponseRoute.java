package co.fenlafen.android.routing;

import android.content.Context;
import android.content.Intent;

import co.fenlafen.android.bounty.ResponseDetailsActivity;

/** A response to a post, opened at one of its parts (only the details screen exists here). */
public class ResponseRoute extends BaseRoute {
    public static final String EXTRA_BOUNTY_ID = "bountyId";
    public static final String EXTRA_RESPONSE_ID = "responseId";
    public static final String EXTRA_OUTBOUND = "outbound";

    public enum Part {
        DETAILS
    }

    private final String bountyId;
    private final String responseId;
    private final boolean outbound;

    /** outbound: a response to my post. retracted and part don't change the details screen, which shows the response stored on the post */
    public ResponseRoute(Context context, String bountyId, boolean outbound, String responseId, boolean retracted, Part part) {
        super(context);
        this.bountyId = bountyId;
        this.responseId = responseId;
        this.outbound = outbound;
    }

    @Override
    protected Intent getIntent() {
        return new Intent(context, ResponseDetailsActivity.class)
                .putExtra(EXTRA_BOUNTY_ID, bountyId)
                .putExtra(EXTRA_RESPONSE_ID, responseId)
                .putExtra(EXTRA_OUTBOUND, outbound);
    }
}
