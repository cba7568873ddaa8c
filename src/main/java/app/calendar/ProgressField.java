/*
 * Names three progress fields in declaration order.
 */
package app.calendar;

public enum ProgressField {
	NAME,
	GOOGLEDRIVEID,
	GOLD_COUNT
}
