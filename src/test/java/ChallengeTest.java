/*
 * Wins a level to get a record, returns to the main menu and opens the challenge screens through
 * menu item 2. It then replays the level more slowly and checks that the replay is not counted as
 * a win and that the record stays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Challenge mode: a passed level replayed against its record.
public class ChallengeTest {
	@Test
	public void aSlowerReplayLoses() {
		Phone.start();
		Phone.toMenu();
		Phone.toFirstLevel();
		Phone.win("LDRR");
		Phone.waitForScreen(3);
		final ScoreRecord record = Phone.record(0);
		Phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
		Phone.waitForScreen(2);

		Phone.choose(2);
		assertEquals(14, BoxPushCanvas.screen);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(11, BoxPushCanvas.screen);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(3);
		assertEquals(0, Phone.number("levelIndex"));
		// One second past the record, so the same moves finish behind it.
		waitForSeconds(record.seconds + 1);
		Phone.play("LDRR");
		Phone.waitUntil("the end", new Phone.Check() {
			public boolean done() {
				return Phone.flag("levelEnding");
			}
		});
		assertFalse(Phone.flag("levelComplete"));
		// Time remained on the clock, so the loss came from the record, not from a time-up.
		assertTrue(Phone.number("minutesRemaining") * 60 + Phone.number("secondsRemaining") > 0);
	}

	// The record of the second level is some seconds long; the replay runs a minute more but ends
	// on fewer seconds.
	@Test
	public void aReplaySlowerByAMinuteLoses() {
		Phone.start();
		Phone.toMenu();
		Phone.toFirstLevel();
		Phone.win("LDRR");
		Phone.waitForScreen(3);
		// The second level is played only after ten seconds, so its record holds at least ten
		// seconds.
		waitForSeconds(10);
		Phone.win("ULDRULDD");
		Phone.waitForScreen(3);
		final ScoreRecord record = Phone.record(1);
		final int seconds = record.seconds;
		Phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
		Phone.waitForScreen(2);

		Phone.choose(2);
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
		Phone.waitForScreen(3);
		assertEquals(1, Phone.number("levelIndex"));
		waitForSeconds(40);
		Phone.waitUntil("a minute", new Phone.Check() {
			public boolean done() {
				return Phone.number("elapsedMinutes") == 1;
			}
		});
		Phone.play("ULDRULDD");
		Phone.waitUntil("the end", new Phone.Check() {
			public boolean done() {
				// A changed record also ends the wait, so an overwrite fails the asserts below
				// instead of timing out.
				return Phone.flag("levelEnding") || record.minutes != 0;
			}
		});
		assertFalse(Phone.flag("levelComplete"));
		assertEquals(0, record.minutes);
		assertEquals(seconds, record.seconds);
	}

	/**
	 * Polls the level clock until it reaches the given count of seconds.
	 */
	private static void waitForSeconds(final int seconds) {
		Phone.waitUntil(seconds + " seconds", new Phone.Check() {
			public boolean done() {
				return Phone.number("elapsedSeconds") >= seconds;
			}
		});
	}
}
