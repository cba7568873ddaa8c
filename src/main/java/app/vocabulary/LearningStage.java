package app.vocabulary;

/**
 * Entry only changes correctCount while an entry is in the LEARNING stage.
 */
public enum LearningStage {
    /**
     * Has been learned successfully.
     */
    LEARNED,

    /**
     * Waiting for the review.
     */
    WAITING,

    /**
     * Should introduce a word first.
     */
    INTRODUCING,

    /**
     * An unfamiliar word that has to be learned.
     */
    LEARNING
}
