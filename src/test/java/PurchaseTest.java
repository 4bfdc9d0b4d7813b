import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javay.microedition.io.Connector;

// The SMS purchase. It is stored once delivered, so the cases run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
	@BeforeClass
	public static void start() {
		Phone.start();
		Phone.toMenu();
	}

	/**
	 * Reads the stored marker through a fresh SmsMenu, separate from the one the canvas holds.
	 */
	private static boolean markerStored() {
		return new SmsMenu(Phone.canvas()).loadState(0);
	}

	@Test
	public void a_unpaidSendOffersRetryAndBack() {
		Phone.newGame();
		Phone.waitForScreen(16);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForSmsState(4);
		Phone.press(Phone.LEFT_SOFT);
		// Retry returns to state 1 while the send runs, then fails again to state 4.
		assertEquals(1, Phone.smsState());
		Phone.waitForSmsState(4);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.smsState());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, BoxPushCanvas.screen);
		assertFalse(markerStored());
	}

	@Test
	public void b_refusedSendIsCancelled() {
		Connector.answer = Connector.REFUSED;
		Phone.newGame();
		Phone.waitForScreen(16);
		Phone.press(Phone.FIRE);
		Phone.waitForSmsState(6);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.smsState());
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(markerStored());
	}

	@Test
	public void c_deliveredSendsStoreTheMarkerAndStartTheTutorial() throws Exception {
		Connector.answer = Connector.DELIVERED;
		Phone.newGame();
		Phone.waitForScreen(16);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForSmsState(0);
		// One delivered send is counted but does not yet store the marker; the second send stores
		// it.
		assertEquals(1, SmsMenu.getEntries((SmsMenu) Phone.get("menu"))[0].sent);
		assertFalse(markerStored());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForSmsState(2);
		assertEquals("sms://12345678", Connector.address);
		assertEquals("TESTCPID", Connector.text);
		RecordStore store = RecordStore.openRecordStore("smsinfo123", false);
		// openRecordStore with false throws when the store is missing, so reaching this line shows
		// it was created.
		store.closeRecordStore();
		assertTrue(markerStored());

		Phone.press(Phone.DOWN);
		Phone.waitForScreen(9);
		Phone.finishTutorial();
		Phone.waitForScreen(3);
		assertEquals(0, Phone.number("levelIndex"));

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(15);
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.waitForScreen(2);
		Phone.newGame();
		assertEquals(9, BoxPushCanvas.screen);
	}
}
