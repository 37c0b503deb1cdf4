package calrinor.util;

import calrinor.action.Action;

/**
 * Describes methods to dispatch items to the UI thread.
 */
public interface UiDispatcher {

  /**
   * Determines whether the calling thread is the UI thread.
   * 
   * @return true if the calling thread is the UI thread; otherwise false
   */
  boolean checkAccess();

  /**
   * Verifies that the calling thread is the UI thread.
   */
  void verifyAccess();

  /**
   * Begins a task on the UI thread.
   * 
   * @param action
   *        the task to execute
   */
  void beginInvoke(final Action action);

  /**
   * Begins a task on the UI thread.
   * 
   * @param runnable
   *        the task to execute
   */
  void beginInvoke(final Runnable runnable);

  /**
   * Begins a delayed task on the UI thread.
   * 
   * @param runnable
   *        the task to execute
   * @param delayMillis
   *        the number of milliseconds to delay
   */
  void beginInvokeDelayed(final Runnable runnable, long delayMillis);

  /**
   * Invokes a task on the UI thread.
   * <p>
   * If the calling thread is the UI thread this method will execute the task immediately.
   * Otherwise this method will use beginInvoke() to execute the task on the UI thread.
   * 
   * @param action
   *        the task to execute
   */
  void invoke(Action action);

  /**
   * Invokes a task on the UI thread.
   * <p>
   * If the calling thread is the UI thread this method will execute the task immediately.
   * Otherwise this method will use beginInvoke() to execute the task on the UI thread.
   * 
   * @param runnable
   *        the task to execute
   */
  void invoke(Runnable runnable);
}
