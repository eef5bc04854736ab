package co.fenlafen.android.service;

import androidx.annotation.NonNull;

import com.google.firebase.database.DatabaseReference;

/** Responses to bounties. */
public class ResponseService extends BaseService {

	ResponseService(Services services) {
		super(services);
	}

	/** Comments on a response, beside the bounty comments */
	public DatabaseReference getBountyResponseCommentsRef(@NonNull String responseId) {
		return getCommentsRef().child("responses").child(responseId);
	}
}
