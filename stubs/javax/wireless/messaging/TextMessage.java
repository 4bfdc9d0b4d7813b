/*
 * Stand-in for the phone's SMS billing (JSR 120 messaging), which MicroEmulator lacks:
 * only the members SmsSender calls.
 */
package javax.wireless.messaging;

/**
 * Unlike JSR 120, this extends no Message and has no getPayloadText.
 */
public interface TextMessage {
	void setAddress(String address);

	void setPayloadText(String text);
}
