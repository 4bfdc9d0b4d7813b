/**
 * Asks the device, via the canvas's MIDlet, to open a web page off the caller's thread.
 */
final class WebsiteLinkThread extends Thread {
	private BoxPushCanvas app;

	WebsiteLinkThread(BoxPushCanvas app) {
		this.app = app;
	}

	public final void run() {
		try {
			this.app.midlet
					.platformRequest("http://games.example");
		} catch (Exception ex) {
		}
	}
}
