/*
 * Sorts effect id strings by numeric value, so "10" comes after "9" rather than before it.
 */
package com.rd.recorder;

import java.util.Comparator;

class EffectUtils {

	/**
	 * Orders effect ids by their numbers, descending when reversed.
	 */
	static class IdComparator implements Comparator<String> {
		private final boolean reversed;

		IdComparator(boolean reversed) {
			this.reversed = reversed;
		}

		@Override
		public int compare(String lhs, String rhs) {
			// An id that is not a plain integer, such as "gray", throws NumberFormatException
			// here.
			int result = Integer.compare(Integer.parseInt(lhs), Integer.parseInt(rhs));
			return reversed ? -result : result;
		}
	}
}
