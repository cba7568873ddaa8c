/*
 * Holds a titled piece of text and prints it as title, dash, text.
 */
package app.vocabulary;

import java.io.Serializable;

public class Caption implements Serializable {
    public String title;
    public String text;

    @Override
    public String toString() {
        return title + " — " + text;
    }
}
