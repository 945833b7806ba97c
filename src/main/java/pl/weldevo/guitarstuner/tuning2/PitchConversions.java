package pl.weldevo.guitarstuner.tuning2;

/**
 * A utility methods class for pitch conversions.
 *
 */
public final class PitchConversions {
	
	/**
	 * Converts the given pitch in Hertz to a pitch in cents.
	 * @param pitchInHertz The pitch in Hertz to convert. This should be a value larger than zero.
 	 * @return The pitch in cents.
	 */
	public static double frequencyToCents(final double pitchInHertz) {
		if(pitchInHertz > 0){
			// 8.17579892 Hz is midiToFrequency(0), so cents are 100 times the MIDI key. For
			// example, 440 Hz gives 6900.
			return 1200 * Math.log(pitchInHertz / 8.17579892) / LN_2;
		}else{
			throw new IllegalArgumentException("Pitch in Hz should be greater than zero, is " + pitchInHertz);
		}
	}
	
	private static final double LN_2 = Math.log(2);
	
	/**
	 * Converts the given pitch in Hertz to a (fractional) MIDI key number,
	 * where 69.0 is 440 Hz.
	 * @param pitchInHz The pitch in Hertz to convert.
	 * @return The MIDI key number, or 0.0 for a pitch of zero.
	 */
	public static double frequencyToMidi(final double pitchInHz){
		// Zero is mapped to 0.0 and is not passed to the logarithm.
		if(pitchInHz == 0){
			return 0.0;
		}else{
			// Each doubling of frequency adds 12 keys, e.g. 880 Hz gives 81.0.
			return 69.0 + 12 * Math.log(pitchInHz/440.0) / LN_2;
		}
	}
	
	/**
	 * Converts the given pitch in midi key number to a pitch in Hertz.
	 * @param midiKey The pitch in midi to convert.
 	 * @return The pitch, converted to Hertz
	 */
	public static double midiToFrequency(final double midiKey){
		// Inverse of frequencyToMidi. For example, key 60 gives about 261.63 Hz.
		return 440.0 * Math.pow(2, (midiKey-69)/12.0);
	}

	/**
	 * Converts the given midi key to a note/frequency in Hertz.
	 * @param midiKey The midi key number of the pitch. To convert.
 	 * @return A frequency, given in Hertz.
	 */
	public static double midiKeyToFrequency(final int midiKey){
		// 0 = C, 1 = C#, 2 = D, 3 = D#, 4 = E, 5 = F, 6 = F#, 7 = G, 8 = G#, 9 = A, 10 = Bb, 11 = B
		if(midiKey < 0 || midiKey > 127){
			throw new IllegalArgumentException("MIDI keys are values from 0 to 127, inclusive " + midiKey + " is invalid.");
		}
		
		// Key 0 gives about 8.18 Hz and key 127 about 12543.85 Hz.
		return midiToFrequency(midiKey);
	}

}
