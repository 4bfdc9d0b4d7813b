import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import javay.microedition.io.Connector;

// Starts the real MIDlet in MicroEmulator with no window and presses its keys.
final class Phone {
	/**
	 * The soft keys use negative key codes, and the game keys are digit characters.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = '2';
	static final int DOWN = '8';
	static final int LEFT = '4';
	static final int RIGHT = '6';
	static final int FIRE = '5';

	private static DisplayAccess display;
	private static BoxPushCanvas canvas;

	private Phone() {
	}

	// The next start, in a JVM of its own with the records on file: continue from the menu,
	// and print the menu item it stood on and the level it resumes at.
	public static void main(String[] args) {
		start("--rms", "file");
		toMenu();
		int item = number("menuIndex");
		press(FIRE);
		waitForScreen(3);
		System.out.println("menu " + item + " level " + number("levelIndex"));
		System.exit(0);
	}

	/**
	 * The system class loader lets the test's BoxPushCanvas statics, such as screen, be the ones
	 * the MIDlet uses.
	 */
	static void start(String... options) {
		String[] args = new String[options.length + 3];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "--appclassloader";
		args[options.length + 1] = "system";
		args[options.length + 2] = "_AMidlet";
		Headless.main(args);
		// Waits for the canvas before caching display and canvas; every start replaces both.
		waitUntil("the splash", new Check() {
			public boolean done() {
				return MIDletBridge.getCurrentMIDlet() != null
						&& MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof BoxPushCanvas;
			}
		});
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		canvas = (BoxPushCanvas) display.getCurrent();
	}

	static BoxPushCanvas canvas() {
		return canvas;
	}

	// Presses and releases a key, and waits until the phone has handled both or the key ended the MIDlet.
	static void press(int key) {
		// Taken before the press, so a key that ends the MIDlet doesn't cost the full 60 s wait.
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		display.keyPressed(key);
		display.keyReleased(key);
		final boolean[] handled = new boolean[1];
		// callSerially runs after the key events queued ahead of it, so once it has run both are
		// handled.
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				handled[0] = true;
			}
		});
		waitUntil("the key " + key, new Check() {
			public boolean done() {
				return handled[0] || MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
	}

	static void press(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	/**
	 * Reads a private field of the current canvas. A missing name or a failed access fails the
	 * test; number and flag then need an int or boolean field.
	 */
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

	static ScoreRecord record(int level) {
		return ((ScoreRecord[]) get("records"))[level];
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
		// Polls every 20 ms for up to 60 s. The error names the screen and SMS state.
		long end = System.currentTimeMillis() + 60000;
		while (!check.done()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + BoxPushCanvas.screen + ", SMS state " + smsState() + ")");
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
		// The story has five pages.
		for (int page = 0; page < 5; page++) {
			turnPage();
		}
	}

	// Right soft completes the page typed so far, and once it stands whole turns it.
	// The story may finish typing a page before the first press lands; then that press turns it.
	static void turnPage() {
		final int page = number("storyPage");
		final String text = ((String[]) get("messages"))[page];
		press(RIGHT_SOFT);
		waitUntil("the whole page", new Check() {
			public boolean done() {
				return number("storyPage") != page || number("typedChars") == text.length();
			}
		});
		// Skipped when the first press already turned the page.
		if (number("storyPage") == page) {
			press(RIGHT_SOFT);
		}
	}

	static void choose(int item) {
		select(item);
		press(FIRE);
	}

	static void select(int item) {
		// Gives up after 8 presses or off the main menu, so an item the menu skips, such as 6,
		// fails instead of looping.
		for (int presses = 0; number("menuIndex") != item; presses++) {
			if (presses == 8 || BoxPushCanvas.screen != 2) {
				throw new AssertionError("no menu item " + item + " (screen " + BoxPushCanvas.screen + ")");
			}
			press(DOWN);
		}
	}

	static int smsState() {
		try {
			Field field = SmsMenu.class.getDeclaredField("state");
			field.setAccessible(true);
			return field.getInt(get("menu"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void waitForSmsState(final int state) {
		waitUntil("SMS state " + state, new Check() {
			public boolean done() {
				return smsState() == state;
			}
		});
	}

	// From the main menu: the story, the purchase (the test makes the billing stand-in deliver),
	// the tutorial, and the first level.
	static void toFirstLevel() {
		// Every send is answered as delivered from here on.
		Connector.answer = Connector.DELIVERED;
		newGame();
		waitForScreen(16);
		// Each send returns to state 0 until the purchase completes in state 2; PurchaseTest sees
		// two sends.
		while (smsState() != 2) {
			press(LEFT_SOFT);
			waitUntil("the send", new Check() {
				public boolean done() {
					return smsState() == 0 || smsState() == 2;
				}
			});
		}
		press(FIRE);
		finishTutorial();
		waitForScreen(3);
	}

	// Follows the tutorial's arrows: the key each step asks for, until it leaves for the boat.
	static void finishTutorial() {
		waitForScreen(13);
		// Indexed by tutorialStep, one key per step from 0 to 12.
		final int[] keys = { RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, UP, LEFT, LEFT, DOWN, DOWN, RIGHT, RIGHT, UP, LEFT, RIGHT_SOFT };
		while (BoxPushCanvas.screen == 13) {
			int step = number("tutorialStep");
			press(keys[step]);
			// If the step has not changed within a second, the same key is pressed again.
			long end = System.currentTimeMillis() + 1000;
			while (BoxPushCanvas.screen == 13 && number("tutorialStep") == step && System.currentTimeMillis() < end) {
				pause(20);
			}
		}
	}

	// Moves written as U, D, L, R.
	static void play(String moves) {
		for (int i = 0; i < moves.length(); i++) {
			// A letter outside UDLR gives index -1 and throws.
			press(new int[] { UP, DOWN, LEFT, RIGHT }["UDLR".indexOf(moves.charAt(i))]);
		}
	}

	// Wins the level on the screen with its moves, and follows the result to the boat.
	static void win(String moves) {
		play(moves);
		waitUntil("the win", new Check() {
			public boolean done() {
				return flag("levelComplete");
			}
		});
		// The score is written after levelComplete, so it is waited for separately.
		waitUntil("the score", new Check() {
			public boolean done() {
				return record(number("levelIndex")).score > 0;
			}
		});
		press(RIGHT_SOFT);
		waitForScreen(10);
		waitUntil("the result", new Check() {
			public boolean done() {
				return number("scrollOffset") == 283;
			}
		});
		press(RIGHT_SOFT);
		waitForScreen(9);
	}
}
