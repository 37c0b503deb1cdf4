package calrinor.client.collaboration;

import calrinor.client.ViewProxy;
import calrinor.event.EventArgs;

/**
 * Event arguments used when the active view of the Toolset is changed.
 */
public class ToolsetActiveViewEventArgs
        implements EventArgs {

    /**
     * Either view may be null, for example when no view was active before or after the change; the
     * constructor does not check.
     */
    private final ViewProxy oldView;
    private final ViewProxy newView;

    /**
     * Creates the event arguments for a change of the active view.
     * 
     * @param oldView The active view before the change.
     * @param newView The active view after the change.
     */
    public ToolsetActiveViewEventArgs(ViewProxy oldView, ViewProxy newView) {
        this.oldView = oldView;
        this.newView = newView;
    }

    /**
     * Gets the active view before the change.
     */
    public ViewProxy getOldView() {
        return this.oldView;
    }

    /**
     * Gets the active view after the change.
     */
    public ViewProxy getNewView() {
        return this.newView;
    }
}
