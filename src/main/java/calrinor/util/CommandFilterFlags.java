package calrinor.util;

/**
 * What a DefaultCommandFilter filters out.
 */
public enum CommandFilterFlags {
  /**
   * Keep only the newest of a run of mouse moves for one view and merge a run of mouse wheel
   * events into one.
   */
  RedundantInputEvents,

  /**
   * Keep only the last ping.
   */
  RedundantPings,

  /**
   * Keep only the last resize for each view.
   */
  RedundantResizeEvents
}
