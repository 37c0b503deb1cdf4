/*
 * Lists the stages of a cinematic session as frames load and play.
 */
package calrinor.client;

public enum CinematicState {
	Idle,
	Playing,
	/**
	 * Entered when the next frame is missing; timer ticks stop advancing frames.
	 */
	Buffering,
	Finished
}
