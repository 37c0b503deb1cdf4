package calrinor.android.client;

import android.os.Handler;
import android.os.Looper;

import calrinor.action.Action;
import calrinor.action.ActionRunnable;
import calrinor.util.UiDispatcher;

/**
 * An implementation of the UiDispatcher that is built using the Android SDK.
 *
 */
public class AndroidUiDispatcher implements UiDispatcher {
    /**
     * Both fields are static, so each new instance rebinds all instances to the thread that
     * constructed the latest one.
     */
    private static Handler handler;
    private static Thread uiThread;

    /**
     * Creates a new AndroidUiDispatcher instance.
     */
    public AndroidUiDispatcher() {
        // Handler needs a Looper on the current thread; one is prepared when missing, though
        // messages only run if that Looper is later looped.
        Looper runtime = Looper.myLooper();
        if (runtime == null) {
            Looper.prepare();
        }
        handler = new Handler();
        // checkAccess compares against this thread, so construction is expected on the thread that
        // will service the handler.
        uiThread = Thread.currentThread();
    }

    /* (non-Javadoc)
     * @see calrinor.util.UiDispatcher#beginInvoke(calrinor.action.Action)
     */
    @Override
    public void beginInvoke(Action action) {
        if(null == action) {
            throw new IllegalArgumentException("action cannot be null");
        }
        // beginInvoke always queues, even on the UI thread, so the action runs after the current
        // message finishes.
        handler.post(new ActionRunnable(action));
    }

    /* (non-Javadoc)
     * @see calrinor.util.UiDispatcher#beginInvoke(java.lang.Runnable)
     */
    @Override
    public void beginInvoke(Runnable runnable) {
        if(null == runnable) {
            throw new IllegalArgumentException("runnable cannot be null");
        }
        handler.post(runnable);
    }

    /* (non-Javadoc)
     * @see calrinor.util.UiDispatcher#beginInvokeDelayed(java.lang.Runnable, long)
     */
    @Override
    public void beginInvokeDelayed(Runnable runnable, long delayMillis) {
        if (null == runnable) {
            throw new IllegalArgumentException("runnable cannot be null");
        }
        // The delay is handed to Handler unchanged; a zero or negative delay posts for immediate
        // processing in queue order.
        handler.postDelayed(runnable, delayMillis);
    }

    /* (non-Javadoc)
     * @see calrinor.util.UiDispatcher#invoke(calrinor.action.Action)
     */
    @Override
    public void invoke(Action action) {
        if(null == action) {
            throw new IllegalArgumentException("action cannot be null");
        }

        // On the UI thread the action runs synchronously before invoke returns; otherwise it is
        // queued and invoke returns at once.
        if (checkAccess()) {
            action.invoke();
        } else {
            handler.post(new ActionRunnable(action));
        }
    }

    /* (non-Javadoc)
     * @see calrinor.util.UiDispatcher#invoke(java.lang.Runnable)
     *
     * If we're already on the UI thread when this is called, the Runnable
     * will execute synchronously.  If we're on a different thread, the
     * Runnable goes through the Handler.post().
     */
    @Override
    public void invoke(Runnable runnable) {
        if(null == runnable) {
            throw new IllegalArgumentException("runnable cannot be null");
        }

        if (checkAccess()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    @Override
    public boolean checkAccess() {
        // Always false until an instance has been constructed, since uiThread starts out null.
        return Thread.currentThread() == uiThread;
    }

    @Override
    public void verifyAccess() {
        if (!checkAccess()) {
            throw new IllegalStateException("The current thread is not the UI thread.");
        }
    }
}
