/**
 * Runs one send on its own thread and applies the result to the menu. An entry whose id is 1 skips
 * the send and counts as a success. On success, sent goes up by one; reaching limit sets state 2
 * and writes the completion marker, otherwise state returns to 0, and either way the entries are
 * saved. Result 1 sets state 6 and result 2 sets state 4 with the scroll reset; any value without
 * a case, such as -1, leaves the state unchanged.
 */
final class SmsSendThread extends Thread {
	private SmsMenu menu;

	SmsSendThread(SmsMenu menu) {
		this.menu = menu;
	}

	public final void run() {
		byte result = (byte) 0;
		if (SmsMenu.getEntries(this.menu)[SmsMenu.getCurrent(this.menu)].id != 1) {
			result = SmsMenu.getSender(this.menu).send();
		}
		switch (result) {
		case (byte) 0:
			SmsRecord ri = SmsMenu.getEntries(this.menu)[SmsMenu
					.getCurrent(this.menu)];
			ri.sent++;
			if (SmsMenu.getEntries(this.menu)[SmsMenu.getCurrent(this.menu)].sent >= SmsMenu
					.getEntries(this.menu)[SmsMenu.getCurrent(this.menu)].limit) {
				SmsMenu.resetScrollOffset(this.menu, 0);
				SmsMenu.setState(this.menu, 2);
				// Marker stored once all required messages have been sent
				SmsRecord ri2 = SmsMenu.getEntries(this.menu)[SmsMenu
						.getCurrent(this.menu)];
				ri2.states[0] = (byte) 4;
				ri2.states[1] = (byte) 3;
				ri2.states[2] = (byte) 3;
				ri2.states[3] = (byte) 2;
				ri2.states[4] = (byte) 4;
			} else {
				SmsMenu.resetScrollOffset(this.menu, 0);
				SmsMenu.setState(this.menu, 0);
			}
			this.menu.saveState();
			return;
		case (byte) 1:
			SmsMenu.setState(this.menu, 6);
			return;
		case (byte) 2:
			SmsMenu.setState(this.menu, 4);
			SmsMenu.resetScrollOffset(this.menu, 0);
			return;
		case (byte) 3:
			SmsMenu.setState(this.menu, 1);
			return;
		default:
			return;
		}
	}
}
