import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() {
		Phone.start();
		Phone.toMenu();
	}

	@Test
	public void menuSkipsItemSix() {
		Phone.choose(5);
		Phone.waitForScreen(4);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(2);
		Phone.press(Phone.DOWN);
		assertEquals(7, Phone.number("menuIndex"));
		Phone.press(Phone.UP);
		assertEquals(5, Phone.number("menuIndex"));
	}
}
