import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the saved game, the unlock bits and the sound setting in record stores of one record each,
 * so they outlive a restart. A missing store reads as nothing stored.
 */
public class SaveStore
{
	// saveGameState writes the game into buffer through output, then calls commitWrite.
	ByteArrayOutputStream buffer;
	DataOutputStream output;
	// After openForRead, size is 0 when no game is saved.
	DataInputStream input;
	int size;

	public int readUnlockBits()
	{
		return readInt("unlock", -1);
	}

	public void writeUnlockBits(int bits)
	{
		writeInt("unlock", bits);
	}

	// Sound stays on until a setting is stored.
	public boolean loadSoundSetting()
	{
		return readInt("sound", 1) != 0;
	}

	public void saveSoundSetting(boolean on)
	{
		writeInt("sound", on ? 1 : 0);
	}

	public void openForRead()
	{
		byte[] data = read("game");
		if(data == null)
			data = new byte[0];
		size = data.length;
		input = new DataInputStream(new ByteArrayInputStream(data));
	}

	public void commitWrite()
	{
		write("game", buffer.toByteArray());
	}

	private int readInt(String name, int absent)
	{
		byte[] data = read(name);
		if(data == null)
			return absent;
		return (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
	}

	private void writeInt(String name, int value)
	{
		write(name, new byte[] { (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value });
	}

	// Returns the store's only record, or null when the store does not exist or cannot be read.
	private byte[] read(String name)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try
			{
				return rs.getRecord(1);
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch(Exception e)
		{
			return null;
		}
	}

	private void write(String name, byte[] data)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try
			{
				if(rs.getNumRecords() == 0)
					rs.addRecord(data, 0, data.length);
				else
					rs.setRecord(1, data, 0, data.length);
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
