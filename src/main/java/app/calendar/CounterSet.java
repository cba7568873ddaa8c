/*
 * Holds one long counter per CounterKey constant, each stored at that key's ordinal index in
 * counters.
 */
package app.calendar;

public class CounterSet {
	public long[] counters = new long[CounterKey.values().length];
	
	public static enum CounterKey {
		USAGE,
		DEFINITION_NON_CYRILLIC,
		WORD,
		WORD_HIEROGLYPH,
		WORD_KATAKANA,
		DEFINITION,
		TRANSCRIPTION,
		TRANSCRIPTION_KATAKANA,
		WORD_CYRILLIC
	}

}
