package co.fenlafen.android.model;

/** Video calls about a post. */
public class VideoCallInfo {
	public enum CancelCallMethod {
		HANGUP, DECLINE, TIMEOUT
	}
}
