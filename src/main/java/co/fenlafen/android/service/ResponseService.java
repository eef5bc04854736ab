package co.fenlafen.android.service;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;

import co.fenlafen.android.model.BountyResponse;

/** Responses to bounties. */
public class ResponseService extends BaseService {

	ResponseService(Services services) {
		super(services);
	}

	/** Comments on a response, beside the bounty comments */
	public DatabaseReference getBountyResponseCommentsRef(@NonNull String responseId) {
		return getCommentsRef().child("responses").child(responseId);
	}

	/** A response to a post, stored at responses/{bountyId}/{responseId}; the result has no data when missing */
	public Task<BountyResponse> getResponse(@NonNull String bountyId, @NonNull String responseId, Consumer<Result<BountyResponse>> callback) {
		return addConsumer(getAsync(getDBRef("responses").child(bountyId).child(responseId), BountyResponse.class), callback);
	}
}
