/**
 * Holds one saved entry: text fields, send limit and count, delay, and the five marker bytes that
 * SmsSendThread writes.
 */
public final class SmsRecord {
	public int id = 0;
	public String recipient = new String();
	public String body = new String();
	public String label = new String();
	public int limit = 0;
	public int delay = 0;
	public byte[] states = new byte[5];
	public int sent = 0;

	public SmsRecord(SmsMenu menu) {
	}
}
