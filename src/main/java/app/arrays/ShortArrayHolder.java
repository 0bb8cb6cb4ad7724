package app.arrays;

import base.ArrayHolder;
import util.ArrayCopy;

public class ShortArrayHolder extends ArrayHolder {

	public ShortArrayHolder(short[] salarr) {
		// The stored array is only reached here through ArrayCopy.copyShorts.
		super(true);
		this.shortData = ArrayCopy.copyShorts(salarr);
	}

	/**
	 * Returns copyShorts of the field, never the field itself.
	 */
	public short[] getShortData() {
		return ArrayCopy.copyShorts(this.shortData);
	}

	final short[] shortData;
}
