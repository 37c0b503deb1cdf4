/*
 * Provides a static front to one shared UiDispatcher set by initialize. Each call forwards through
 * getDispatcher, which throws until initialize has supplied a non-null dispatcher. The
 * event-handler overloads wrap a handler, source and arguments in an EventHandlerRunnable, so they
 * can be queued like any other task.
 */
package calrinor.util;

import calrinor.action.Action;
import calrinor.event.EventArgs;
import calrinor.event.EventHandler;
import calrinor.event.EventHandlerRunnable;

/**
 * Static utility class for working with a {@link UiDispatcher}.
 */
public class UiDispatcherUtil {

  /**
   * Shared by all callers. initialize replaces it, and initialize(null) makes the class
   * uninitialized again.
   */
  private static UiDispatcher dispatcher;

  public static void initialize(UiDispatcher dispatcher) {
    UiDispatcherUtil.dispatcher = dispatcher;
  }

  public static boolean isInitialized() {
    return dispatcher != null;
  }

  public static boolean checkAccess() {
    return getDispatcher().checkAccess();
  }

  public static void verifyAccess() {
    getDispatcher().verifyAccess();
  }

  public static void beginInvoke(final Action action) {
    getDispatcher().beginInvoke(action);
  }

  public static void beginInvoke(final Runnable runnable) {
    getDispatcher().beginInvoke(runnable);
  }

  public static void beginInvokeDelayed(final Runnable runnable, long delayMillis) {
    getDispatcher().beginInvokeDelayed(runnable, delayMillis);
  }

  public static void invoke(Action action) {
    getDispatcher().invoke(action);
  }

  public static void invoke(Runnable runnable) {
    getDispatcher().invoke(runnable);
  }

  public static <Handler extends EventHandler<Args>, Args extends EventArgs> void beginInvoke(Handler handler, Object source,
      Args args) {
    beginInvoke(new EventHandlerRunnable(handler, source, args));
  }

  /**
   * On the UI thread the handler is called directly with source and args; on any other thread it
   * is queued to run later on the UI thread.
   */
  public static <Handler extends EventHandler<Args>, Args extends EventArgs> void invoke(Handler handler, Object source,
      Args args) {
    if (checkAccess()) {
      handler.invoke(source, args);
    } else {
      beginInvoke(new EventHandlerRunnable(handler, source, args));
    }
  }

  /**
   * Fails with a clear IllegalStateException instead of a NullPointerException inside a forwarded
   * call.
   */
  private static UiDispatcher getDispatcher() {
    if (dispatcher == null) {
      throw new IllegalStateException("UiDispatcherUtil must be initialized with a UiDispatcher before it is used");
    }
    return dispatcher;
  }
}
