package co.fenlafen.android.bounty;

import android.os.Bundle;
import android.widget.TextView;

import co.fenlafen.android.R;
import co.fenlafen.android.model.BountyResponse;
import co.fenlafen.android.routing.ResponseRoute;
import co.fenlafen.android.service.Services;
import co.fenlafen.android.ui.BaseActivity;

/** Shows one response to a post, loaded by its id (see ResponseRoute). */
public class ResponseDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_response_details);
        TextView textV = findViewById(R.id.response_details_text);
        String bountyId = getIntent().getStringExtra(ResponseRoute.EXTRA_BOUNTY_ID);
        String responseId = getIntent().getStringExtra(ResponseRoute.EXTRA_RESPONSE_ID);
        textV.setText(R.string.lbl_response_missing);
        if (bountyId == null || responseId == null) return;
        Services.get().getResponseService().getResponse(bountyId, responseId, result -> {
            BountyResponse response = result.getData();
            if (response != null)
                textV.setText(getString(R.string.lbl_response_frm, response.getStateAsEnum().name().toLowerCase(),
                        String.valueOf(response.getCreator()), response.getText() == null ? "" : response.getText()));
        });
    }
}
