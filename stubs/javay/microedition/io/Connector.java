/*
 * Stand-in for the phone's SMS billing, which MicroEmulator lacks: opens a message connection
 * whose send answers unpaid (an IOException: not delivered). Only a test's own call may change
 * the answer: answer = DELIVERED keeps the address and text of each send, answer = REFUSED
 * throws the SecurityException of a player who said no. A send takes as long as a real one.
 */
package javay.microedition.io;

import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class Connector {
	public static final int UNPAID = 0;
	public static final int DELIVERED = 1;
	public static final int REFUSED = 2;
	public static int answer = UNPAID;
	public static String address;
	public static String text;

	private Connector() {
	}

	public static Object open(String name) throws IOException {
		return new Sms();
	}

	private static final class Sms implements MessageConnection, TextMessage {
		private String address;
		private String text;

		public TextMessage newMessage(String type) {
			return this;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public void send(TextMessage message) throws IOException {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new IOException("interrupted");
			}
			if (answer == REFUSED) {
				throw new SecurityException("the player refused to send");
			}
			if (answer != DELIVERED) {
				throw new IOException("not delivered");
			}
			Connector.address = this.address;
			Connector.text = this.text;
		}

		public void close() {
		}
	}
}
