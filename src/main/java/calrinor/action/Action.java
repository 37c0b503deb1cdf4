package calrinor.action;

/**
 * Represents an action that can be executed.
 *
 */
public interface Action {
    /**
     * Performs the action.
     */
    void invoke();
}
