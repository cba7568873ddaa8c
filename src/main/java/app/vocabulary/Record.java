/*
 * Declares an empty serializable type with no fields or methods.
 */
package app.vocabulary;

import java.io.Serializable;

public class Record implements Serializable {
}
