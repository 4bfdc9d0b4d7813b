/*
 * Drives the first levels by key presses and reads the board, the player position and the clock
 * from the canvas fields. It covers moves, restarting with left soft, the box entry rules, pausing
 * on hide, time-up, winning, blocked pushes and the pause menu. Each case starts where the one
 * before stopped, so an early failure can break later cases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// A level, its result and the next level, and an interruption. The first level has 2 rows of
// 3 cells: the player starts at row 0 column 1, a small box open at the top stands at row 1
// column 0, a big box open at the left at row 1 column 2. The later cases leave it, so the
// cases run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
	@BeforeClass
	public static void start() {
		Phone.start();
		Phone.toMenu();
		Phone.toFirstLevel();
	}

	/**
	 * Waits until the named field differs from the value it held at the call.
	 */
	private static void waitForChange(final String name) {
		final int before = Phone.number(name);
		Phone.waitUntil(name, new Phone.Check() {
			public boolean done() {
				return Phone.number(name) != before;
			}
		});
	}

	@Test
	public void a_leftSoftPutsTheBoxesBack() {
		// After these moves the 1 in layer 1 of row 1 has gone from column 0 to column 1. Left
		// soft must move it back and return the player to row 0, column 1.
		Phone.play("LDR");
		Phone.press('7', '0', '#');
		assertEquals("a key with no use leaves the level", 1, Phone.cells()[1][1][1]);
		assertEquals(-1, Phone.cells()[1][0][1]);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, Phone.cells()[1][0][1]);
		assertEquals(-1, Phone.cells()[1][1][1]);
		assertEquals(0, Phone.cells()[0][1][2]);
		assertEquals(1, Phone.number("playerX"));
		assertEquals(0, Phone.number("playerY"));
	}

	@Test
	public void b_aBoxIsEnteredOnlyFromItsOpenSide() {
		// From row 1, column 1 the small box on the left is closed on its right, so the player
		// stays put. The big box on the right is entered from its open left.
		Phone.play("DL");
		assertEquals(1, Phone.number("playerX"));
		Phone.play("R");
		assertEquals(2, Phone.number("playerX"));
		assertEquals(0, Phone.cells()[1][2][2]);
		Phone.play("U");
		assertEquals("the big box is carried where it is closed", 3, Phone.cells()[0][2][0]);
		Phone.play("L");
		assertEquals("and left through its open side", 3, Phone.cells()[0][2][0]);
		assertEquals(1, Phone.number("playerX"));
		Phone.press(Phone.LEFT_SOFT);
	}

	@Test
	public void c_hideAndShowPauseAndResumeTheLevel() {
		final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		final BoxPushCanvas canvas = Phone.canvas();
		// Showing another screen hides the canvas, which switches to pause screen 15 and holds the
		// clock.
		display.setCurrent(new Form("call"));
		Phone.waitForScreen(15);
		int seconds = Phone.number("secondsRemaining");
		Phone.pause(1500);
		assertEquals(seconds, Phone.number("secondsRemaining"));
		display.setCurrent(canvas);
		Phone.waitUntil("the canvas", new Phone.Check() {
			public boolean done() {
				return display.getCurrent() == canvas;
			}
		});
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, BoxPushCanvas.screen);
		waitForChange("secondsRemaining");
	}

	@Test
	public void d_timeUpEndsTheLevel() {
		Phone.waitUntil("the time", new Phone.Check() {
			public boolean done() {
				return Phone.flag("levelEnding");
			}
		});
		assertEquals(0, Phone.number("minutesRemaining"));
		assertEquals(0, Phone.number("secondsRemaining"));
		// After time-up a move leaves the player where it was; left soft then restarts the level
		// with its clock reset.
		Phone.play("L");
		assertEquals(1, Phone.number("playerX"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(50, Phone.number("secondsRemaining"));
	}

	@Test
	public void e_aWonLevelShowsTheResultThenTheNextLevel() {
		Phone.win("LDRR");
		assertTrue(Phone.record(0).score > 0);
		Phone.waitForScreen(3);
		assertEquals(1, Phone.number("levelIndex"));
	}

	@Test
	public void f_aBoxIsNotPushedIntoAnother() {
		Phone.play("ULD");
		// On the second level these moves leave 5 in layer 0 of row 1, column 0. Pushing down
		// would drive it into another box, so nothing moves.
		assertEquals(5, Phone.cells()[1][0][0]);
		Phone.play("D");
		assertEquals(1, Phone.number("playerY"));
		assertEquals(1, Phone.cells()[2][0][0]);
		assertEquals(5, Phone.cells()[1][0][0]);
	}

	@Test
	public void g_thePauseMenu() {
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(15, BoxPushCanvas.screen);
		Phone.press(Phone.FIRE);
		assertEquals("resume", 3, BoxPushCanvas.screen);
		// The pause menu keeps its position, so each DOWN reaches the next item: options, help,
		// then back to the menu.
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
		assertEquals("options", 6, BoxPushCanvas.screen);
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
		assertEquals("help", 5, BoxPushCanvas.screen);
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
		assertEquals("back to the menu", 2, BoxPushCanvas.screen);
		assertEquals("continue is chosen", 1, Phone.number("menuIndex"));
	}
}
