/*
 * Names the four parts of a dictionary entry, in declaration order.
 */
package app.calendar;

public enum EntryPart {
	WORD,
	DEFINITION,
	TRANSCRIPTION,
	USAGE
}
