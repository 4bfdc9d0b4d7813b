import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator with no window and presses its keys.
final class Phone {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = '2';
	static final int DOWN = '8';
	static final int LEFT = '4';
	static final int RIGHT = '6';
	static final int FIRE = '5';

	private Phone() {
	}

	static void start() {
		Headless.main(new String[] { "--appclassloader", "system", "_AMidlet" });
		waitUntil("the splash", new Check() {
			public boolean done() {
				return MIDletBridge.getCurrentMIDlet() != null && display().getCurrent() instanceof BoxPushCanvas;
			}
		});
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static BoxPushCanvas canvas() {
		return (BoxPushCanvas) display().getCurrent();
	}

	// Presses and releases a key, and waits until the phone has handled both.
	static void press(int key) {
		display().keyPressed(key);
		display().keyReleased(key);
		final boolean[] handled = new boolean[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				handled[0] = true;
			}
		});
		waitUntil("the key " + key, new Check() {
			public boolean done() {
				return handled[0];
			}
		});
	}

	static void press(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	static Object get(String name) {
		try {
			Field field = BoxPushCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(canvas());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int number(String name) {
		return ((Integer) get(name)).intValue();
	}

	static boolean flag(String name) {
		return ((Boolean) get(name)).booleanValue();
	}

	static int[][][] cells() {
		return ((Level) get("level")).cells;
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	interface Check {
		boolean done();
	}

	static void waitUntil(String what, Check check) {
		long end = System.currentTimeMillis() + 60000;
		while (!check.done()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + BoxPushCanvas.screen + ")");
			}
			pause(20);
		}
	}

	static void waitForScreen(final int screen) {
		waitUntil("screen " + screen, new Check() {
			public boolean done() {
				return BoxPushCanvas.screen == screen;
			}
		});
	}

	// Splash, sound prompt (silent), then the main menu once its title stands still.
	static void toMenu() {
		waitForScreen(1);
		press(RIGHT_SOFT);
		waitForScreen(2);
		waitUntil("the menu title", new Check() {
			public boolean done() {
				return number("splashTimer") == 20;
			}
		});
	}

	// Main menu item 0 to the end of the story: the SMS screen, or the boat once paid.
	static void newGame() {
		choose(0);
		waitForScreen(8);
		for (int page = 0; page < 5; page++) {
			press(RIGHT_SOFT, RIGHT_SOFT);
		}
	}

	static void choose(int item) {
		while (number("menuIndex") != item) {
			press(DOWN);
		}
		press(FIRE);
	}
}
