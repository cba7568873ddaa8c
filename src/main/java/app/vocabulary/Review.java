package app.vocabulary;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a record containing information about a single review.
 */
public class Review implements Serializable {
    /**
     * Refers to its entry by id rather than by reference, so serializing a review does not pull in
     * the Entry.
     */
    public long entryId;
    public Date reviewDate;
    public long intervalDays;
}
