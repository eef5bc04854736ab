package co.fenlafen.android.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A survey post's question and options, and its results. */
@Data
@NoArgsConstructor
public class Survey {
	private String type;
	private String question;
	/** option id → option */
	private Map<String, Option> options;

	/** The survey as JSON, as a survey post's description keeps it */
	@Override
	public String toString() {
		return co.fenlafen.android.util.JsonUtils.toJson(this);
	}

	public enum SurveyType {
		SCORE, CHECKLIST, MCQ, FUNDING;

		/** The name stored in {@link Survey#getType()} */
		public String getName() {
			return name().toLowerCase(java.util.Locale.ROOT);
		}
	}

	@Data
	@NoArgsConstructor
	public static class Option {
		private String id;
		private String text;
		/** What choosing this option gives or pledges, null for nothing */
		private Reward reward;
	}

	@Data
	@NoArgsConstructor
	public static class SurveyResult {
		/** option id → number of answers */
		private Map<String, Integer> answers;
		private int total;
		/** user id → the option id they chose */
		private Map<String, String> respondents;

		/** Counts an answer; userId may be null (not recorded) */
		public void addAnswer(Option option, String userId) {
			if (answers == null) answers = new HashMap<>();
			answers.merge(option.getId(), 1, Integer::sum);
			total++;
			if (userId != null) {
				if (respondents == null) respondents = new HashMap<>();
				respondents.put(userId, option.getId());
			}
		}
	}
}
