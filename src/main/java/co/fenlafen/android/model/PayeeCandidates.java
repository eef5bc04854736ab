package co.fenlafen.android.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The users a post's reward can be paid to. */
@Data
@NoArgsConstructor
public class PayeeCandidates {
	private String bountyId;
	/** Empty when there are none (the database keeps no empty list) */
	private List<User> list = new ArrayList<>();
}
