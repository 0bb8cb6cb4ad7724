/*
 * Wraps a byte array, passing it through ArrayCopy.copyBytes both when stored and whenever it is
 * read.
 */
package app.arrays;

import base.ArrayHolder;
import util.ArrayCopy;

public class ByteArrayHolder extends ArrayHolder {

	public ByteArrayHolder(byte[] array) {
		super(false);
		this.byteData = ArrayCopy.copyBytes(array);
	}

	public byte[] getByteData() {
		return ArrayCopy.copyBytes(this.byteData);
	}

	final byte[] byteData;
}
