/*
 * Copies a byte range of a .vth resource into memory and reads little-endian values from it
 * through one cursor. Every read goes through rawReadByte, which takes data at position and then
 * advances it; skip and setPosition move the cursor without reading.
 */
import java.io.InputStream;

public class DataFile {
	public byte[] data;
	private int position;
	private int size;

	public DataFile(String path, int offset, int size) {
		position = 0;
		this.size = size;
		try {
			InputStream in = this.getClass().getResourceAsStream("/" + path + ".vth");
			in.skip(offset);

			if (size == 0) {
				// size not given: read it as a 24-bit little-endian header
				this.size = in.read() & 0xff;
				this.size |= (in.read() & 0xff) << 8;
				this.size |= (in.read() & 0xff) << 16;
			}

			// With a header the data follows its three bytes; bytes 0x10 0x27 0x00 give a size of
			// 10000.
			data = new byte[this.size];
			int i = 0;
			while (i < this.size) {
				data[i++] = (byte) (in.read());
			}
			in.close();
		} catch (Exception e) {
		}
	}

	public void skip(int c) {
		position += c;
	}

	public int getSize() {
		return size;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int offset) {
		position = offset;
	}

	public byte readByte() {
		return rawReadByte();
	}

	public int readUnsignedByte() {
		return rawReadByte() & 0xFF;
	}

	public short readShort() {
		int byte0 = rawReadByte() & 0xFF;
		int byte1 = rawReadByte() & 0xFF;
		// Low byte comes first, and the cast keeps the sign, so bytes 0x00 0x80 give -32768.
		return (short) (byte0 | (byte1 << 8));
	}

	public int readInt() {
		int byte0 = rawReadByte() & 0xFF;
		int byte1 = rawReadByte() & 0xFF;
		int byte2 = rawReadByte() & 0xFF;
		int byte3 = rawReadByte() & 0xFF;
		return byte0 | (byte1 << 8) | (byte2 << 16) | (byte3 << 24);
	}

	/**
	 * Each non-zero byte b stands for the character 0xFF - b, so 0xBE gives 'A'; a zero byte ends
	 * the string and is consumed.
	 */
	public String readString() {
		String s = "";
		int b = 0;
		do {
			b = rawReadByte() & 0xFF;
			if (b != 0) {
				b = 0xFF - b;
				s = s + (char) b;
			}
		} while (b != 0);
		return s;
	}

	private byte rawReadByte() {
		return data[position++];
	}
}
