// Stand-in for the app's servers as a whole: starts the queue backend and the Edge API server.
package co.fenlafen.server;

public class Servers {

	/**
	 * Idempotent. Call once before the app runs, and again after FirebaseDatabase.resetForTests() (which
	 * drops the queue backend's listener).
	 */
	public static void start() {
		QueueBackend.start();
		EdgeServer.start();
	}
}
