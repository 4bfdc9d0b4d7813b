import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class _AMidlet extends MIDlet {
	private BoxPushCanvas canvas;
	private Thread loop;

	// Also called by BoxPushCanvas.showNotify to resume the loop that hideNotify stopped.
	public final void startApp() {
		if (this.canvas == null) {
			// Shown once: setting the current canvas again from showNotify would hide it again.
			this.canvas = new BoxPushCanvas(this);
			Display.getDisplay(this).setCurrent(this.canvas);
		}
		// A later call always follows a stop (pauseApp or hideNotify): the new loop waits for the old one to end.
		final Thread previous = this.loop;
		this.loop = new Thread() {
			public void run() {
				try {
					if (previous != null) {
						previous.join();
					}
				} catch (InterruptedException e) {
					return;
				}
				if (_AMidlet.this.canvas.runLoop()) {
					notifyDestroyed();
				}
			}
		};
		this.loop.start();
	}

	protected final void pauseApp() {
		BoxPushCanvas.stopLoop();
	}

	protected final void destroyApp(boolean unconditional) {
		BoxPushCanvas.stopLoop();
	}
}
