package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the premium SMS billing service, which cannot be had here. The emulator opens
 * sms:// connections through this class name. It answers unpaid: send throws an IOException, so
 * nothing is ever bought, unless a test sets accepted itself.
 */
public class Connection implements MessageConnection, ClosedConnection
{
	// Only a test's own call sets this.
	public static boolean accepted = false;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		return this;
	}

	public Message newMessage(String type)
	{
		return new Text();
	}

	public Message newMessage(String type, String address)
	{
		Message message = newMessage(type);
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException
	{
		if(!accepted)
			throw new IOException("unpaid: " + message.getAddress());
	}

	public int numberOfSegments(Message message)
	{
		return 1;
	}

	public Message receive() throws IOException
	{
		throw new IOException("no messages");
	}

	public void setMessageListener(MessageListener listener)
	{
	}

	public void close()
	{
	}

	static class Text implements TextMessage
	{
		String address;
		String payload;

		public String getAddress()
		{
			return address;
		}

		public void setAddress(String address)
		{
			this.address = address;
		}

		public String getPayloadText()
		{
			return payload;
		}

		public void setPayloadText(String payload)
		{
			this.payload = payload;
		}

		public Date getTimestamp()
		{
			return null;
		}
	}
}
