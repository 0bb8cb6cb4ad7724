/*
 * Wraps a short array, passing it through ArrayCopy.copyShorts on construction and on every read,
 * and hands true to the superclass.
 */
package app.arrays;

import base.ArrayHolder;
import util.ArrayCopy;

public class ShortArrayHolder extends ArrayHolder {

	public ShortArrayHolder(short[] array) {
		super(true);
		this.shortData = ArrayCopy.copyShorts(array);
	}

	public short[] getShortData() {
		return ArrayCopy.copyShorts(this.shortData);
	}

	final short[] shortData;
}
