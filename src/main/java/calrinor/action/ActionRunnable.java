package calrinor.action;

/**
 * Simple helper that can be used to convert an Action into a Runnable.
 *
 */
public class ActionRunnable implements Runnable {
    private final Action action;

    /**
     * Creates a new Runnable instance that wraps an action.
     *
     * @param action the action that will be executed in the body of the
     * run() method.
     */
    public ActionRunnable(Action action) {
        // A null action is stored as given and only fails with a NullPointerException when run is
        // called.
        this.action = action;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        action.invoke();
    }
}
