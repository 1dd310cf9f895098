package seesaw.shadowpuppet.co.seesaw.utils;

public final class MathUtils {

	/**
	 * Negative even numbers also give true, since -4 % 2 is 0. Zero is the one even value that
	 * returns false.
	 */
	public static boolean isDivisbleByTwo(final int number) {
		if (number == 0)
		{
			return false;
		}

		return (number % 2 == 0);
	}
		
	// To find whether a number is a power of two or not, we use the fact that 
	// all powers of 2 have only one bit in their binary format. For example, 128 is 
	// 10000000. Subtract 1 from a power of two and you get a number in which the ones 
	// and the zeros are the opposite. For example, 127 is 01111111.
	public static boolean isPowerOfTwo(int number) {
		if (number < 0) {
			throw new IllegalArgumentException("Number must not be negative");
		}
		// Example: 8 & 7 is 1000 & 0111, which is 0. For 6 & 5, 0110 & 0101 is 0100, not 0.
		return number != 0 && (number & (number - 1)) == 0;
	}
}
