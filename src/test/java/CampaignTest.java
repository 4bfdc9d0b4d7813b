/*
 * Plays a campaign with the record store kept in files under a fresh temporary home. The setup
 * wins the first three levels and the first case plays the fourth. The second case then leaves
 * through the pause menu and exits, and starts a second JVM on the same home to learn where play
 * resumes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Play, save and exit: three levels won by their moves, the cannon of the fourth, then exit and
// the next start. The records are on file, so the cases run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
	private static String home;

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("phone").toString();
		// The child JVM below gets the same home, so both runs share the same record files.
		System.setProperty("user.home", home);
		Phone.start("--rms", "file");
		Phone.toMenu();
		Phone.toFirstLevel();
		Phone.win("LDRR");
		// win stops on the boat screen; screen 3 means the next level is being played.
		Phone.waitForScreen(3);
		Phone.win("ULDRULDD");
		Phone.waitForScreen(3);
		Phone.win("DLLLURDRRLULL");
		Phone.waitForScreen(3);
	}

	@Test
	public void a_aCannonShotEndsTheLevelWhenItsTargetIsOccupied() {
		// Zero-based, so this is the fourth level.
		assertEquals(3, Phone.number("levelIndex"));
		Phone.play("RRD");
		assertEquals(7, Phone.cells()[1][2][0]);
		Phone.waitUntil("the shot", new Phone.Check() {
			public boolean done() {
				return Phone.flag("levelEnding");
			}
		});
		// Time was still left, so the shot, not the clock, ended the level.
		assertTrue("not the time", Phone.number("minutesRemaining") > 0);
	}

	@Test
	public void b_exitSavesTheLevelAndTheNextStartContinuesThere() throws Exception {
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
		Phone.waitForScreen(2);
		// Menu item 7 ends the MIDlet, which the wait below sees as a changed current MIDlet.
		Phone.choose(7);
		Phone.waitUntil("the end of the MIDlet", new Phone.Check() {
			public boolean done() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("txdata"));

		Process next = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Duser.home=" + home, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "Phone")
				.redirectErrorStream(true).start();
		InputStream in = next.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The output is read to its end before waitFor, so the child never blocks on a full pipe.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		assertEquals(0, next.waitFor());
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("menu 1 level 3"));
	}
}
