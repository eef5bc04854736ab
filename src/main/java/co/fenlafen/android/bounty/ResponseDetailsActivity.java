/*
 * Shows one response to a post, opened with the post's id and the response's id. The post is
 * fetched as the outgoing or incoming copy, and the response with the matching id is written into
 * a single text view.
 */
package co.fenlafen.android.bounty;

import android.os.Bundle;
import android.widget.TextView;

import co.fenlafen.android.R;
import co.fenlafen.android.model.Bounty;
import co.fenlafen.android.model.BountyResponse;
import co.fenlafen.android.routing.ResponseRoute;
import co.fenlafen.android.service.BaseService;
import co.fenlafen.android.service.BountyService;
import co.fenlafen.android.service.Services;
import co.fenlafen.android.ui.BaseActivity;

/** Shows one response to a post: the post is loaded by its id and the response found on it (see ResponseRoute). */
public class ResponseDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_response_details);
        TextView textV = findViewById(R.id.response_details_text);
        String bountyId = getIntent().getStringExtra(ResponseRoute.EXTRA_BOUNTY_ID);
        String responseId = getIntent().getStringExtra(ResponseRoute.EXTRA_RESPONSE_ID);
        // The missing-response text stays whenever the ids are absent, the post has no responses
        // or no response matches.
        textV.setText(R.string.lbl_response_missing);
        if (bountyId == null || responseId == null) return;
        // Runs when the fetch returns; it searches the post's responses by id instead of using a
        // map key.
        BaseService.Consumer<BaseService.Result<Bounty>> show = result -> {
            Bounty bounty = result.getData();
            if (bounty == null || bounty.getResponses() == null) return;
            for (BountyResponse response : bounty.getResponses().values())
                if (responseId.equals(response.getId()))
                    textV.setText(getString(R.string.lbl_response_frm, response.getStateAsEnum().name().toLowerCase(),
                            String.valueOf(response.getCreator()), response.getText() == null ? "" : response.getText()));
        };
        BountyService bounties = Services.get().getBountyService();
        // EXTRA_OUTBOUND, defaulting to false, chooses between fetching my sent copy and the
        // received copy of the post.
        if (getIntent().getBooleanExtra(ResponseRoute.EXTRA_OUTBOUND, false)) bounties.getOutgoingBounty(bountyId, show);
        else bounties.getIncomingBounty(bountyId, show);
    }
}
