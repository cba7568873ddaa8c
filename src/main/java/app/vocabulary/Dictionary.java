/*
 * Carries a dictionary's stored settings and builds a display title from its name and optional
 * description.
 */
package app.vocabulary;

import java.io.Serializable;
import java.util.Locale;

/**
 * Represents an instance of dictionary.
 */
public class Dictionary implements Serializable {
    public long dictionaryKey;
    public String googleDriveId;
    public String name;
    public String description;
    public Locale locale;
    public int iteration;
    public StudyMode mode;
    public boolean active;

    public int position;
    public int hash;

    /**
     * A null description gives just the name; otherwise the result reads, for example, "Verbs —
     * irregular".
     */
    public String getTitle() {
        return name + ((description != null) ? (" — " + description) : "");
    }
}
