/*
 * Callback contract a board user implements to learn that the board has closed.
 */
package app.sdk.core.board;

/**
 * Told when the board is closed.
 */
public interface BoardListener {
    void onClose();
}
