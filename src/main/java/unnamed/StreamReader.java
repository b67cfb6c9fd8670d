/*
 * Reads little-endian numbers, floats, strings and transforms from a byte array starting at a
 * given position, and each read advances position by the bytes it consumed. A read past the end
 * throws ArrayIndexOutOfBoundsException. The Player constructor stores a sound type in position
 * and leaves data null, as does the NavMesh constructor.
 */
package unnamed;

import javax.microedition.m3g.Transform;
import javax.microedition.media.Player;

public final class StreamReader {

	private byte[] data;
	public short x;
	public short y;
	public short z;
	Player player;
	int position;

	public final int readBytes(byte[] buffer, int offset, int length) {
		// The offset argument is not used: bytes are copied to buffer[0] onward.
		System.arraycopy(this.data, this.position, buffer, 0, length);
		this.position += length;
		return length;
	}

	public final int readUnsignedByte() {
		return this.data[this.position++] & 0xFF;
	}

	public final int readUnsignedShort() {
		int value = this.data[this.position] & 0xFF | (this.data[this.position + 1] & 0xFF) << 8;
		this.position += 2;
		return value;
	}

	public final int readInt() {
		int value = this.data[this.position] & 0xFF | (this.data[this.position + 1] & 0xFF) << 8
				| (this.data[this.position + 2] & 0xFF) << 16 | (this.data[this.position + 3] & 0xFF) << 24;
		this.position += 4;
		return value;
	}

	/**
	 * Bytes 01 02 03 04 give 0x04010203: the first three form a big-endian 24-bit value and the
	 * fourth becomes the top byte.
	 */
	public final int readPackedInt() {
		return this.readUnsignedByte() << 16 | this.readUnsignedByte() << 8 | this.readUnsignedByte()
				| this.readUnsignedByte() << 24;
	}

	public final int readColor() {
		// Reads three bytes as red, green and blue, with alpha forced to opaque.
		return 0xff000000 | this.readUnsignedByte() << 16 | this.readUnsignedByte() << 8 | this.readUnsignedByte();
	}

	public final boolean readBoolean() {
		boolean result;
		if ((this.readUnsignedByte() != 0)) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Reads sixteen little-endian floats in the row-major order that Transform.set expects.
	 */
	public final Transform readTransform() {
		float[] values = new float[16];

		for (int i = 0; i < 16; ++i) {
			values[i] = Float.intBitsToFloat(this.readInt());
		}

		Transform transform;
		(transform = new Transform()).set(values);
		return transform;
	}

	public final float[] readVector3() {
		float[] values = new float[3];

		for (int i = 0; i < 3; ++i) {
			values[i] = Float.intBitsToFloat(this.readInt());
		}

		return values;
	}

	/**
	 * Reads up to a zero byte, decodes as UTF-8 (or the platform default if UTF-8 is unavailable)
	 * and skips the terminator. A missing terminator runs off the end of the array.
	 */
	public final String readString() {
		int length = 0;
		while (this.data[this.position + length] != 0) {
			++length;
		}
		String name;
		try {
			name = new String(this.data, this.position, length, "UTF-8");
		} catch (Exception e) {
			name = new String(this.data, this.position, length);
		}
		this.position += length + 1;
		return name;
	}

	StreamReader(NavMesh navMesh) {
	}

	StreamReader(int soundType, Player player) {
		this.player = player;
		this.position = soundType;
	}

	public StreamReader(byte[] data, int position) {
		this.data = data;
		this.position = position;
	}
}
