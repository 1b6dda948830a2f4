/*
 * Sends one text message through the Wireless Messaging API to a fixed short code, with the body
 * made of the keyword plus a suffix. The outcome is mapped to the RESULT_ constants: RESULT_SENT
 * on success, RESULT_CANCELLED on a SecurityException and RESULT_FAILED on an IOException. Once
 * opened, the connection is closed in the finally block whatever the outcome.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
{
	private final String keyword;
	private final String shortCode;

	public static final int RESULT_UNKNOWN = -1;
	public static final int RESULT_FAILED = 2;
	public static final int RESULT_SENT = 0;
	public static final int RESULT_CANCELLED = 1;

	private String suffix = "";

	public SmsSender()
	{
		this.shortCode="900000";
		this.keyword="SU";

		String tempSufffix = getSuffix();
		if ((tempSufffix != null))
			suffix = tempSufffix;
	}

	private String getSuffix()
	{
			return "YOUR_CHANNEL_ID";
	}

	public int send()
	{
		return sendSms(shortCode, keyword);
	}

	private int sendSms(String shortCode, String keyword)
	{
		int result = RESULT_FAILED;
		MessageConnection mc = null;

		try
		{
			String number = "sms://" + shortCode;

			mc = (MessageConnection)Connector.open(number);
			TextMessage t = (TextMessage)mc.newMessage("text");
			t.setAddress(number);
			t.setPayloadText(keyword + suffix);
			mc.send(t);
			result = RESULT_SENT;
		}
		catch (SecurityException se)
		{
			result = RESULT_CANCELLED;
			System.out.println("SEND_USERCANCLE");
		}
		catch (IOException e)
		{
			System.out.println("SEND_FAIL");
		}
		finally
		{
			try
			{
				if (mc != null) {
					mc.close();
                                }
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		System.out.println("return result");
		return result;
	}
}
