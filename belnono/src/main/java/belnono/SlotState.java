package belnono;

/**
 * State of a slot instance: Active while it replicates, Error after a failure until the slot is
 * continued or restarted.
 */
public enum SlotState {
    Active,
    /**
     * In Error, run() does not read and does not reopen the stream.
     */
    Error
}
