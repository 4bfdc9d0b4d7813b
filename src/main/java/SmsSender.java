/*
 * Reads settings from two bundled resources and sends one text message through the Wireless
 * Messaging API. The constructor reads /hn/w.w for the channel, payload suffix, payload prefix and
 * destination. loadRules(n) reads the n-th block of /hn/u.u into the public text fields that
 * SmsMenu draws. send returns 0 on success, 1 on a security refusal, and 2 on an I/O failure or a
 * suspiciously fast return; any other exception yields -1.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javay.microedition.io.Connector;

public final class SmsSender {
	private String CPID = "YOUR_CPID";
	private long SMS_DEST = 10667766;
	private String CHANNEL = null;
	private String CPIF = null;
	/**
	 * Number of messages the current rule requires; SmsMenu copies it into an entry's limit.
	 */
	public int smsStart = 1;
	public String smsPortName = null;
	public String smsPortDesc = null;
	public String smsPortDetail = null;
	public String smsArray = null;
	private static String gameName;

	static {
		String[] reasons = {"原因可能如下:", "并非中国移动用户", "电话卡已经过期", "余额不足", "信号不足", "其它"};
		gameName = "游戏";
		// Payment help text; built but never shown.
		new StringBuffer()
				.append("如果按支付后,直接转到用户取消页面,请按下面步骤设置:^完全退出游戏,然后游戏->")
				.append(gameName)
				.append("->右软键更多->权限->信息功能->选择'每次询问',")
				.append("再重新打开'").append(gameName)
				.append("'就可以付费,并进行游戏.")
				.append("^本游戏收费暂时不支持索爱K700C,K300C,诺基亚的QD和7650")
				.toString();
	}

	/**
	 * Without the config resource, CHANNEL and CPIF both become "NOFILE". Because CHANNEL is then
	 * not "0", the payload is CPID followed by "NOFILE".
	 */
	public SmsSender() {
		String hn;
		if ((hn = readConfig()) != null) {
			this.CPIF = hn;
		} else {
			this.CHANNEL = "NOFILE";
			this.CPIF = "NOFILE";
		}
	}

	/**
	 * Returns null when the resource is missing. Otherwise it returns CHANNEL followed by an int
	 * and a long, so channel "5", 12 and 34 give "51234". If a later read fails, that string is
	 * still returned while CPID and SMS_DEST keep their defaults.
	 */
	private String readConfig() {
		String r = null;
		InputStream ris = getClass().getResourceAsStream("/hn/w.w");
		DataInputStream dataInputStream = new DataInputStream(ris);
		if (ris != null) {
			try {
				this.CHANNEL = String.valueOf(dataInputStream.readInt());
				r = new StringBuffer().append(this.CHANNEL)
						.append(dataInputStream.readInt())
						.append(dataInputStream.readLong()).toString();
				this.CPID = dataInputStream.readUTF();
				this.SMS_DEST = dataInputStream.readLong();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					dataInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return r;
	}

	/**
	 * Skips one leading byte, then reads count blocks in turn, keeping only the last. loadRules(2)
	 * therefore leaves the second block in the fields. A short file leaves whatever was read
	 * before the failure.
	 */
	public final void loadRules(int count) {
		InputStream ris = getClass().getResourceAsStream("/hn/u.u");
		DataInputStream dataInputStream = new DataInputStream(ris);
		if (ris != null) {
			try {
				dataInputStream.skipBytes(1);
				for (int i = 0; i < count; i++) {
					this.smsStart = dataInputStream.readByte();
					this.smsPortName = dataInputStream.readUTF();
					this.smsPortDesc = dataInputStream.readUTF();
					this.smsPortDetail = dataInputStream.readUTF();
					this.smsArray = dataInputStream.readUTF();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					dataInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final byte send() {
		return sendSms(this.SMS_DEST, this.CPID);
	}

	private byte sendSms(long SMS_DEST, String CPID) {
		int result = 2;
		long currentTimeMillis = 0;
		MessageConnection messageConnection = null;
		try {
			String address = new StringBuffer().append("sms://").append(SMS_DEST).toString();
			messageConnection = (MessageConnection) Connector.open(address);
			TextMessage textMessage = (TextMessage) messageConnection.newMessage("text");
			textMessage.setAddress(address);
			// Channel "0" sends the CPID alone; any other channel appends CPIF.
			if (this.CHANNEL.equals("0")) {
				textMessage.setPayloadText(CPID);
			} else {
				textMessage.setPayloadText(new StringBuffer().append(CPID).append(this.CPIF).toString());
			}
			// Taken just before send, so the elapsed-time check below measures only the send. If
			// an exception happens before this line, the value stays 0, and the huge elapsed time
			// leaves result at 1, 2 or -1.
			currentTimeMillis = System.currentTimeMillis();
			messageConnection.send(textMessage);
			result = 0;
		} catch (SecurityException e) {
			result = 1;
		} catch (IOException e) {
			// result stays 2
		} catch (Exception e) {
			// Other failures, such as a connection that is not a MessageConnection, end up here.
			result = -1;
		} finally {
			try {
				if (messageConnection != null) {
					messageConnection.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A send that returns within 200 ms is treated as failed.
		if (System.currentTimeMillis() - currentTimeMillis < 200) {
			result = 2;
		}
		return (byte) result;
	}
}
