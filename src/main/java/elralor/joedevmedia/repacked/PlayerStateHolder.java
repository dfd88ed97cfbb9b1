/*
 * Public mutable fields with no synchronization; a new holder starts stopped at position 0.
 */
package elralor.joedevmedia.repacked;

/**
 * Playback state JoeDevMedia keeps beside the player; position is the ms to resume from.
 */
public final class PlayerStateHolder {
    public boolean isPlaying = false;
    public boolean isPaused = false;
    public boolean isStopped = true;
    public int position = 0;
}
