/*
 * Runs a screen that shows what the player must send to unlock, scrolls that text, and starts the
 * send on a key press. paint draws according to state and handleKey moves between states. A send
 * runs on an SmsSendThread, which writes back through the static accessors at the end, so state
 * and the entries are changed from outside the UI thread. drawLines wraps text at 240 pixels and
 * records lineCount, which handleKey uses to allow a send only once the last line is on screen.
 * saveState and loadState keep the entries in a record store, and loadState reports whether the
 * completion marker was stored.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SmsMenu {
	/**
	 * Screen state: 0 and 3 show the send prompt, 1 waiting, 2 the detail text after completion, 4
	 * failure with retry, 5 no network, 6 cancelled. SmsSendThread also sets it through setState.
	 */
	private int state = 0;
	private SmsRecord[] entries = new SmsRecord[1];
	/**
	 * Only ever set to 0 in this class, so every read uses entries[0].
	 */
	private int current = 0;
	private BoxPushCanvas app;
	private SmsSender sender = new SmsSender();
	/**
	 * Number of wrapped lines scrolled off the top; drawLines shifts all text up by scrollOffset *
	 * charHeight.
	 */
	private int scrollOffset = 0;
	/**
	 * Wrapped-line total from the most recent drawLines call. It is 0 until the first paint, so
	 * the send key works before anything is drawn.
	 */
	private int lineCount = 0;

	/**
	 * For entry i, loadRules(i + 1) reads the rule block with that number, so the entry's limit
	 * takes that block's smsStart; sent starts at 0 and delay at 1.
	 */
	public SmsMenu(BoxPushCanvas app) {
		this.app = app;
		for (int i = 0; i < this.entries.length; i++) {
			this.sender.loadRules(i + 1);
			this.entries[i] = new SmsRecord(this);
			this.entries[i].recipient = "";
			this.entries[i].body = "";
			this.entries[i].label = "";
			this.entries[i].limit = this.sender.smsStart;
			this.entries[i].delay = 1;
			this.entries[i].sent = 0;
		}
	}

	// Returns true when the completion marker is stored for the current entry.
	public final boolean loadState(int id) {
		try {
			byte[] d;
			// When no stored record exists, the entries keep the defaults from the constructor.
			if ((d = readRecord("smsinfo123")) != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(d);
				DataInputStream dis = new DataInputStream(bais);
				// A stored count above entries.length raises an exception that the catch below
				// only prints, leaving the fields already read in place.
				int n = dis.readInt();
				for (int i = 0; i < n; i++) {
					this.entries[i].id = dis.readInt();
					this.entries[i].recipient = dis.readUTF();
					this.entries[i].body = dis.readUTF();
					this.entries[i].label = dis.readUTF();
					this.entries[i].limit = dis.readInt();
					this.entries[i].delay = dis.readInt();
					this.entries[i].sent = dis.readInt();
					// The field order here must match saveState exactly, or every later read
					// shifts.
					for (int j = 0; j < 5; j++) {
						this.entries[i].states[j] = dis.readByte();
					}
				}
				bais.close();
				dis.close();
			}
		} catch (Throwable e) {
			System.out.println(e.getMessage());
		}
		// Resets the sender's text fields to the first rule block, which paint shows for entry 0,
		// in case the constructor loop left a later block loaded.
		this.sender.loadRules(1);
		this.current = 0;
		this.state = 0;
		this.scrollOffset = 0;
		SmsRecord ri = this.entries[this.current];
		if (ri.states[0] == ((byte) 4) && ri.states[1] == ((byte) 3)
				&& ri.states[2] == ((byte) 3) && ri.states[3] == ((byte) 2)
				&& ri.states[4] == ((byte) 4)) {
			return true;
		}
		return false;
	}

	private void startSending() {
		new SmsSendThread(this).start();
	}

	public final void paint(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0);
		switch (this.state) {
		case 0:
		case 3:
			String[] s = new String[1];
			StringBuffer sb = new StringBuffer();
			// Only entries 0 and 1 have text; for any other index the prompt is an empty string.
			switch (this.current) {
			case 0:
			case 1:
				// Remaining count is limit minus sent; with limit 3 and sent 1 the text reads sent
				// 1, 2 still to send.
				sb.append(new StringBuffer(String.valueOf(this.sender.smsPortName))
						.append("您已发送")
						.append(this.entries[this.current].sent)
						.append("条，还需发送")
						.append(this.entries[this.current].limit
								- this.entries[this.current].sent)
						.append("条。")
						.append(this.sender.smsPortDesc).toString());
				break;
			}
			s[0] = sb.toString();
			drawLines(g, s, 0);
			// Blanks the bottom text row before the soft-key labels are drawn, so wrapped text
			// never shows under them. With charHeight 16 there are 20 rows and the strip starts at
			// y 304.
			g.setColor(16777215);
			g.fillRect(
					0,
					(BoxPushCanvas.charHeight * (320
							/ BoxPushCanvas.charHeight - 1)),
					240, 320);
			g.setColor(0);
			g.drawString("发送", 2,
					(320 - BoxPushCanvas.charHeight) - 2,
					0);
			g.drawString("退出", 240
					- (BoxPushCanvas.charWidth * 2) - 2,
					(320 - BoxPushCanvas.charHeight) - 2,
					0);
			// Centres a label three characters wide, shifted 2 pixels left.
			g.drawString("上/下", ((240 - (BoxPushCanvas.charWidth * 3)) >> 1) - 2,
					(320 - BoxPushCanvas.charHeight) - 2,
					0);
			return;
		case 1:
			g.drawString("发送中,请稍后...", (240 - (BoxPushCanvas.charWidth * 7)) >> 1,
					(320 - BoxPushCanvas.charHeight) >> 1,
					0);
			return;
		case 2:
			String[] s2 = new String[1];
			s2[0] = this.sender.smsPortDetail;
			drawLines(g, s2, 0);
			g.drawString("返回", 240
					- (BoxPushCanvas.charWidth * 2) - 2,
					(320 - BoxPushCanvas.charHeight) - 2,
					0);
			return;
		case 4:
			String[] s3 = new String[1];
			s3[0] = this.sender.smsArray;
			drawLines(g, s3, 0);
			g.drawString("重试", 2,
					(320 - BoxPushCanvas.charHeight) - 2,
					0);
			g.drawString("返回", 240
					- (BoxPushCanvas.charWidth * 2) - 2,
					(320 - BoxPushCanvas.charHeight) - 2,
					0);
			return;
		case 5:
			g.drawString("无网络连接", (240 - (BoxPushCanvas.charWidth << 2)) >> 1, (320 - BoxPushCanvas.charHeight) >> 1, 0);
			g.drawString("确定", 10, (320 - BoxPushCanvas.charHeight) - 10, 0);
			return;
		case 6:
			g.drawString("已取消发送", (240 - (BoxPushCanvas.charWidth * 5)) >> 1, (320 - BoxPushCanvas.charHeight) >> 1, 0);
			g.drawString("返回", 240 - (BoxPushCanvas.charWidth * 2) - 2, (320 - BoxPushCanvas.charHeight) - 2, 0);
			return;
		default:
			return;
		}
	}

	/**
	 * In state 0, keys 0 and 6 send, 1 leaves the menu, and 4 and 5 scroll. States 4, 5 and 6 take
	 * only the keys listed for them.
	 */
	public final void handleKey(int key) {
		switch (this.state) {
		case 0:
			switch (key) {
			case 0:
			case 6:
				// A send is allowed only when the last wrapped line is visible. With 20 rows and
				// lineCount 25, scrollOffset must be at least 6.
				if (this.lineCount <= this.scrollOffset
						+ (320 / BoxPushCanvas.charHeight) - 1) {
					startSending();
					// Set after the thread starts. The thread replaces it when its send finishes.
					this.state = 1;
					return;
				}
				return;
			case 1:
				BoxPushCanvas.screen = 2;
				if (this.app.soundOn) {
					this.app.playMusic(0, 0);
					return;
				}
				return;
			case 4:
				if (this.scrollOffset > 0) {
					this.scrollOffset--;
					return;
				}
				return;
			case 5:
				// Scrolling down stops at the same point where sending becomes allowed.
				if (this.lineCount <= this.scrollOffset
						+ (320 / BoxPushCanvas.charHeight) - 1) {
					return;
				}
				this.scrollOffset++;
				return;
			default:
				return;
			}
		case 1:
			// Keys are ignored while a send is running.
			return;
		case 2:
			// Any key on the completion screen leaves for screen 9 with practiceMode on and
			// animStep reset.
			BoxPushCanvas.screen = 9;
			this.app.practiceMode = true;
			this.app.animStep = 0;
			return;
		case 4:
			switch (key) {
			case 0:
				startSending();
				this.state = 1;
				return;
			case 1:
				this.state = 0;
				return;
			default:
				return;
			}
		case 5:
			switch (key) {
			case 0:
			case 6:
				this.state = 0;
				return;
			default:
				return;
			}
		case 6:
			switch (key) {
			case 1:
				this.state = 0;
				return;
			default:
				return;
			}
		default:
			return;
		}
	}

	/**
	 * Returns record 1 of the named store, or null when no store exists for this suite. Opening
	 * with create=false makes a missing store throw, and that exception also gives null.
	 */
	private static byte[] readRecord(String string) {
		try {
			if (RecordStore.listRecordStores() == null) {
				System.out.println("the stores is null");
				return null;
			}
			RecordStore rs = RecordStore.openRecordStore(string, false);
			byte[] result = rs.getRecord(1);
			rs.closeRecordStore();
			return result;
		} catch (RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the same fields in the same order that loadState reads them. An empty store gets the
	 * bytes through addRecord, which gives the first record ID 1; after that, record 1 is
	 * overwritten.
	 */
	public final void saveState() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(this.entries.length);
			for (int i = 0; i < this.entries.length; i++) {
				dos.writeInt(this.entries[i].id);
				dos.writeUTF(this.entries[i].recipient);
				dos.writeUTF(this.entries[i].body);
				dos.writeUTF(this.entries[i].label);
				dos.writeInt(this.entries[i].limit);
				dos.writeInt(this.entries[i].delay);
				dos.writeInt(this.entries[i].sent);
				for (int j = 0; j < 5; j++) {
					dos.writeByte(this.entries[i].states[j]);
				}
			}
			byte[] r = baos.toByteArray();
			String RMS_NAME = "smsinfo123";
			try {
				RecordStore rs = RecordStore.openRecordStore(RMS_NAME, true);
				if (rs.getNumRecords() == 0) {
					rs.addRecord(r, 0, r.length);
				} else {
					rs.setRecord(1, r, 0, r.length);
				}
				rs.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
				System.out.println(e);
				e.printStackTrace();
			} catch (InvalidRecordIDException e) {
				System.out.println(e);
				e.printStackTrace();
			} catch (RecordStoreFullException e) {
				System.out.println(e);
				e.printStackTrace();
			} catch (RecordStoreNotFoundException e) {
				System.out.println(e);
				e.printStackTrace();
			} catch (RecordStoreException e) {
				System.out.println(e);
				e.printStackTrace();
			}
			dos.close();
			baos.close();
		} catch (Throwable e) {
			System.out.println(e.getMessage());
		}
	}

	// x is not used; text is always drawn from the left edge.
	private void drawLines(Graphics graphics, String[] lines, int x) {
		// Negative once scrolled, so the leading lines are drawn above the top edge.
		int offsetY = (0 - this.scrollOffset) * BoxPushCanvas.charHeight;
		int lineCount2 = 0;
		// The first pass only counts wrapped lines, using the same break rule as the drawing pass,
		// so lineCount matches what is drawn.
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				int j = 0;
				int k;
				for (k = 1; k < lines[i].length(); k++) {
					// When chars j to k-1 are wider than 240 pixels, the line breaks before char
					// k-1; that char then starts the next line.
					if (BoxPushCanvas.font.substringWidth(lines[i], j, k - j) > 240) {
						j = k - 1;
						lineCount2++;
					}
				}
				// An empty or zero-width string adds no line.
				if (BoxPushCanvas.font.substringWidth(lines[i], j, k - j) > 0) {
					lineCount2++;
				}
			}
		}
		this.lineCount = lineCount2;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				String str = lines[i];
				graphics.setFont(BoxPushCanvas.font);
				int itemHeight = BoxPushCanvas.font.getHeight();
				int lineBreakCount = 0;
				int start = 0;
				for (int k = 1; k < str.length(); k++) {
					if (BoxPushCanvas.font.substringWidth(str, start, k - start) > 240) {
						// Anchor 20 is TOP | LEFT, so y is the top of the text row.
						graphics.drawString(str.substring(start, k - 1), 0, offsetY + (lineBreakCount * itemHeight), 20);
						start = k - 1;
						lineBreakCount++;
					}
				}
				graphics.drawString(str.substring(start, str.length()), 0, offsetY + (lineBreakCount * itemHeight), 20);
				// Moves the next string below all the lines just drawn.
				offsetY = offsetY + ((lineBreakCount + 1) * itemHeight);
			}
		}
	}

	/**
	 * These static accessors let SmsSendThread read and change private fields.
	 */
	static SmsRecord[] getEntries(SmsMenu menu) {
		return menu.entries;
	}

	static int getCurrent(SmsMenu menu) {
		return menu.current;
	}

	static SmsSender getSender(SmsMenu menu) {
		return menu.sender;
	}

	static void setState(SmsMenu menu, int value) {
		menu.state = value;
	}

	/**
	 * Always sets scrollOffset to 0.
	 */
	static void resetScrollOffset(SmsMenu menu, int value) {
		menu.scrollOffset = 0;
	}

	static {
		new Initializer();
	}
}
