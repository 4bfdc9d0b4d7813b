/*
 * Stand-in for the phone's SMS billing (JSR 120 messaging), which MicroEmulator lacks:
 * only the members SmsSender calls. javay.microedition.io.Connector hands it out.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection {
	TextMessage newMessage(String type);

	void send(TextMessage message) throws IOException;

	void close() throws IOException;
}
