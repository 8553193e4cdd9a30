/*
 * Reads MCU payloads framed as a size int, an ignored int and a byte array. Returns null for a
 * null Parcel or an out-of-range size.
 */
package app.settings;

import android.os.Parcel;

class ParcelUtils {
	static byte[] readBytes(Parcel parcel) {
		if (parcel == null) {
			return null;
		}
		final int size = parcel.readInt();
		parcel.readInt(); // second header int, ignored
		if (size < 0 || size > parcel.dataAvail()) {
			return null;
		}
		byte[] b = new byte[size];
		parcel.readByteArray(b);
		return b;

	}

	/**
	 * Widens a byte without sign extension, so -128 (0x80) becomes 128.
	 */
	static short toUnsignedShort(byte b) {
		return (short) (b & 0xFF);
	}

	static short[] readShorts(Parcel parcel) {
		if (parcel == null) {
			return null;
		}
		final int size = parcel.readInt();
		parcel.readInt(); // second header int, ignored
		if (size < 0 || size > parcel.dataAvail()) {
			return null;
		}
		byte[] b = new byte[size];
		parcel.readByteArray(b);
		return toShorts(b);
	}

	static short[] toShorts(byte[] array) {
		// Null or empty input gives null rather than an empty array, which dispatch treats as
		// nothing to deliver.
		if (array == null || array.length == 0) {
			return null;
		}
		short[] sarray = new short[array.length];
		for (int i = 0; i < array.length; i++) {
			sarray[i] = toUnsignedShort(array[i]);
		}
		return sarray;
	}
}
