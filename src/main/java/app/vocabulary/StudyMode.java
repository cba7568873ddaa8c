/*
 * Names the two study modes a dictionary's mode field can hold.
 */
package app.vocabulary;

public enum StudyMode {
    LEARNING,
    EXAMINING
}
