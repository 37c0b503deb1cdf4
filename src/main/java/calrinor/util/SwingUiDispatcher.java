/*
 * Dispatches UI work on the AWT event dispatch thread. Access checks test whether the caller is
 * that thread, asynchronous calls post to EventQueue.invokeLater, and delayed calls use a one-shot
 * Swing Timer, whose listener runs on that thread. invoke runs work inline when already on the
 * event thread and queues it otherwise, so callers on other threads return before the work runs.
 */
package calrinor.util;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import calrinor.action.Action;
import calrinor.action.ActionRunnable;

public class SwingUiDispatcher implements UiDispatcher {

  public SwingUiDispatcher() {
  }

  /**
   * {@inheritDoc}
   * 
   * @see calrinor.util.UiDispatcher#checkAccess()
   */
  @Override
  public boolean checkAccess() {
    return EventQueue.isDispatchThread();
  }

  /**
   * {@inheritDoc}
   * 
   * @see calrinor.util.UiDispatcher#verifyAccess()
   */
  @Override
  public void verifyAccess() {
    if (!checkAccess()) {
      throw new IllegalStateException("The current thread is not the UI thread.");
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see calrinor.util.UiDispatcher#beginInvoke(calrinor.action.Action)
   */
  @Override
  public void beginInvoke(Action action) {
    if (action == null) {
      throw new IllegalArgumentException("action cannot be null");
    }
    // Wrapped in ActionRunnable because EventQueue.invokeLater accepts only a Runnable.
    EventQueue.invokeLater(new ActionRunnable(action));
  }

  /**
   * {@inheritDoc}
   * 
   * @see calrinor.util.UiDispatcher#beginInvoke(java.lang.Runnable)
   */
  @Override
  public void beginInvoke(Runnable runnable) {
    if (runnable == null) {
      throw new IllegalArgumentException("runnable cannot be null");
    }
    EventQueue.invokeLater(runnable);
  }

  /**
   * {@inheritDoc}
   * 
   * @see calrinor.util.UiDispatcher#beginInvokeDelayed(java.lang.Runnable, long)
   */
  @Override
  public void beginInvokeDelayed(final Runnable runnable, long delayMillis) {
    if (runnable == null) {
      throw new IllegalArgumentException("runnable cannot be null");
    }
    // Swing Timer takes an int delay, so the long is cast.
    Timer timer = new Timer((int) delayMillis, new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        runnable.run();
      }
    });
    // Without this the timer would keep firing the runnable at every interval.
    timer.setRepeats(false);
    timer.start();
  }

  /**
   * {@inheritDoc}
   * 
   * @see calrinor.util.UiDispatcher#invoke(calrinor.action.Action)
   */
  @Override
  public void invoke(Action action) {
    if (action == null) {
      throw new IllegalArgumentException("action cannot be null");
    }
    // Running inline on the event thread skips the queue, so the action finishes before invoke
    // returns.
    if (checkAccess()) {
      action.invoke();
    } else {
      EventQueue.invokeLater(new ActionRunnable(action));
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see calrinor.util.UiDispatcher#invoke(java.lang.Runnable)
   */
  @Override
  public void invoke(Runnable runnable) {
    if (runnable == null) {
      throw new IllegalArgumentException("runnable cannot be null");
    }
    if (checkAccess()) {
      runnable.run();
    } else {
      EventQueue.invokeLater(runnable);
    }

  }
}
