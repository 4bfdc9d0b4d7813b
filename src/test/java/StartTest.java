/*
 * Checks the screens reached from the main menu, with the sound left off at the prompt. Each case
 * returns to the main menu, so the next case can start from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Start, main menu, story, options, help and about; each case starts and ends on the main menu.
public class StartTest {
	@BeforeClass
	public static void start() {
		Phone.start();
		Phone.toMenu();
	}

	@Test
	public void theSoundPromptLeadsToTheMenu() {
		assertEquals(2, BoxPushCanvas.screen);
		assertFalse(Phone.canvas().soundOn);
	}

	@Test
	public void theMenuSkipsItemSix() {
		// Item 6 is passed over in both directions.
		Phone.select(5);
		Phone.press(Phone.DOWN);
		assertEquals(7, Phone.number("menuIndex"));
		Phone.press(Phone.UP);
		assertEquals(5, Phone.number("menuIndex"));
	}

	@Test
	public void theStoryCompletesAPageBeforeTurningIt() {
		Phone.choose(0);
		assertEquals(8, BoxPushCanvas.screen);
		String[] pages = (String[]) Phone.get("messages");
		// The first press only completes the page being typed, so the page stays 0.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.number("storyPage"));
		assertTrue(Phone.number("typedChars") >= pages[0].length() - 1);
		Phone.turnPage();
		assertEquals(1, Phone.number("storyPage"));
		// The new page starts typing again from its beginning.
		assertTrue(Phone.number("typedChars") < pages[1].length());
		for (int page = 1; page < 5; page++) {
			Phone.turnPage();
		}
		// After the fifth page the SMS screen 16 follows, and right soft there returns to the menu
		// without buying.
		Phone.waitForScreen(16);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, BoxPushCanvas.screen);
	}

	@Test
	public void optionsTurnTheSoundOnAndOff() {
		Phone.choose(3);
		assertEquals(6, BoxPushCanvas.screen);
		Phone.press(Phone.LEFT);
		assertTrue(Phone.canvas().soundOn);
		Phone.press(Phone.RIGHT);
		assertFalse(Phone.canvas().soundOn);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, BoxPushCanvas.screen);
	}

	@Test
	public void helpHasThreePages() {
		Phone.choose(4);
		assertEquals(5, BoxPushCanvas.screen);
		// Three presses each way stay within pages 0 to 2, because the page stops at either end.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(2, Phone.number("helpPage"));
		Phone.press(Phone.UP, Phone.UP, Phone.UP);
		assertEquals(0, Phone.number("helpPage"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, BoxPushCanvas.screen);
	}

	@Test
	public void aboutReturnsToTheMenu() {
		Phone.choose(5);
		assertEquals(4, BoxPushCanvas.screen);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, BoxPushCanvas.screen);
	}
}
