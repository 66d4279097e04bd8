/*
 * The empty default lets implementers ignore progress they don't show.
 */
package unnamed;

/**
 * Receives the byte progress of a background copy (FileCopier.copyEncryptNew/copyDecryptNew).
 */
public interface ActionStatusUpdate {

    default void updateItemProgress(long current, long size) {
    }
}
