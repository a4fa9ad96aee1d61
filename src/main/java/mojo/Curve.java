/*
 * Samples keyframed integer channels. read loads sorted key positions, a flat table with channels
 * values per key, the channel count and an interpolation mode. sampleInto finds the segment around
 * an input position and blends the neighbouring keys' values in 16.16 fixed point. The segment
 * found is kept in lastIndex and used as the next search's starting guess, so each instance
 * carries state between calls.
 */
package mojo;

public final class Curve extends ObjectTable {

	/**
	 * Shared by every Curve and returned by sample, so it fits at most four channels and each call
	 * overwrites the previous result.
	 */
	private final static int[] scratch = new int[4];
	
	private int[] keyValues;
	private int[] keyData;
	private int channels;
	private int mode;
	private int lastIndex;

	@Override
	final public void read(DataReader dr) {
		keyValues = dr.readIntArray();
        keyData = dr.readIntArray();
        
        channels = dr.readUnsignedByte();
        mode = dr.readUnsignedByte();
        
        getLength();
	}
	
	public final int[] getKeyData() {
		return keyData;
	}
	
	/**
	 * Last key position, which is also the upper clamp for sampling; throws on an empty key array.
	 */
	public final int getLength() {
		int index = keyValues.length;
		return keyValues[index - 1];
	}
	
	public final int[] sample(int frame) {
		sampleInto(frame, scratch);
		return scratch;
	}
	
	public final void sampleInto(int input, int[] output) {
		final int channels = this.channels;
		final int[] data = this.keyData;
		
		// Inputs past the last key are clamped to it, so sampling holds at the final key.
		input = Math.min(input, keyValues[keyValues.length - 1]);
		
		int value = lastIndex;
		int low = 0;
		int hash = keyValues.length - 1;
		
		// Binary search for the key segment, starting from the last used one
		if (input >= keyValues[hash]) {
			value = hash - 1;
		} else if (input <= keyValues[0]) {
			value = 0;
		} else {
			// Narrows [low, hash] until keyValues[value] <= input < keyValues[value + 1]; e.g.
			// keys 0, 10, 20, 30, input 25 and a start at 0 step through 1 and end at segment 2.
			while (true) {
				if (input < keyValues[value]) {
					hash = value;
				} else if (input >= keyValues[value + 1]) {
					low = value;
				} else {
					break;
				}
				value = (low + hash) / 2;
			}
		}
		lastIndex = value;
		
		int base = keyValues[lastIndex];
		// Fraction of the way through the segment, with 65536 as one: keys 10 and 20 with input 15
		// give 32768.
		int interp = FixedMath.div((input - base) << 16, (keyValues[lastIndex + 1] - base) << 16);
		
		// Modes other than 0 to 4 leave output unchanged.
		switch (mode) {
			case 0:
				value = channels * lastIndex;
				for (int i = 0; i < channels; i++, value++) {
					low = data[value];
					hash = data[channels + value];
					
					base = low + FixedMath.mul(interp, hash - low);
					output[i] = base;
				}
				break;
				
			case 1:
				value = keyValues.length;
				hash = channels * lastIndex;
				
				base = (value - 1) * channels;
				for (int i = 0; i < channels; i++, hash++) {
					low = data[hash];
					int next = data[channels + hash];
					// Value of the key after next, clamped to the last key's entry for this
					// channel near the end of the curve.
					int after = data[Math.min(base + i, channels * 2 + hash)];
					int from = low + FixedMath.mul(next - low, interp);
					int to = next + FixedMath.mul(after - next, interp - 65536);
					int square = FixedMath.mul(interp, interp);
					
					output[i] = FixedMath.mul(from, 65536 - square) + FixedMath.mul(to, square);
				}
				break;
				
			case 2:
				value = keyValues.length;
				hash = channels * lastIndex;
				
				base = channels * (value - 1);
				for (int i = 0; i < channels; i++, hash++) {
					low = data[hash];
					int next = data[channels + hash];
					int prev = data[Math.max(0, hash - channels)];
					int cube = data[Math.min(base + i, channels * 2 + hash)] - next - prev + low;
					int square = FixedMath.mul(interp, interp);
					int cubic = FixedMath.mul(FixedMath.mul(cube, interp), square);
					int quadratic = FixedMath.mul(prev - low - cube, square) + cubic;
					
					output[i] = low + (FixedMath.mul(next - prev, interp) + quadratic);
				}
				break;
				
			case 3:
				// Holds the segment's start value with no blending.
				value = channels * lastIndex;
				for (int i = 0; i < channels; i++, value++) {
					output[i] = data[value];
				}
				break;
				
			case 4:
				value = channels * lastIndex;
				
				// Weight built from the cosine of a scaled interp, used in place of interp in the
				// linear blend below.
				int weight = FixedMath.mul(65536 - FixedMath.cos(FixedMath.mul(interp, 205888)), 65536 / 2);
				
				for (int i = 0; i < channels; i++, value++) {
					low = data[value];
					hash = data[channels + value];
					base = low + FixedMath.mul(weight, hash - low);
					output[i] = base;
				}
				break;
		}
	}
}
