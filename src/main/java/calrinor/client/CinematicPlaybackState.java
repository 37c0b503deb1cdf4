package calrinor.client;

/**
 * Defines the playback states of a cinematic.
 *
 */
public enum CinematicPlaybackState {
	/** Play the cinematic frames in forward order.*/
	PlayForward,
	/** Play the cinematic frames in reverse order.*/
	PlayReverse,
	/** Pause the cinematic playback.*/
	Paused
}
