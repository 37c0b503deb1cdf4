package calrinor.client.collaboration;

import java.util.List;
import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;
import calrinor.client.CollaborationManager;
import calrinor.client.CalriNorPoint;
import calrinor.client.ViewProxy;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.util.UUIDUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlUtility;

/**
 * Coordinates drawing of all current acetate toolset markup for one View. The CollaborationLayer class is associated
 * 1-to-1 with a {@link ViewProxy}.
 * 
 * Each ViewProxy is associated to an image, possibly out of date and lower resolution. Each markup message is described
 * relative to that view image. However, since the view image may be out of date, markup needs to be re-drawn in
 * response to updates from CalriNor servers and to view pan/zoom operations.
 * 
 * @see AcetateToolset
 */
public class CollaborationLayer {

    /**
     * Set only for the span of drawMarkup; tools read it through getGraphics while a draw is in
     * progress and see null otherwise.
     */
    private GraphicsAdapter graphics;

    private AcetateToolset toolset;

    /**
     * The state path currently holding onViewUpdated, or null when no handler is registered;
     * unsubscribe relies on it to remove exactly what was added.
     */
    private String viewUpdateFlagPath;

    private final ViewProxy view;

    /**
     * Kept as one field so the same handler instance passed to addValueChangedHandler can later be
     * passed to removeValueChangedHandler.
     */
    private EventHandler<ValueChangedEventArgs> onViewUpdated;

    /**
     * Initializes a new instance of the CollaborationLayer class. The CollaborationLayer will subscribe to {@link CollaborationManager}
     * Updates immediately and will repaint the associated View when new collaboration updates are received.
     * 
     * @param view The View that any drawn markup will be associated to.
     */
    public CollaborationLayer(ViewProxy view) {
        this.view = view;
        this.onViewUpdated = new EventHandler<ValueChangedEventArgs>() {
            @Override
            public void invoke(Object source, ValueChangedEventArgs args) {
                view.repaint();
            }
        };
        // A rename changes the broadcast path, so the old subscription is dropped before a new one
        // is made for the new name; reversing the order would clear the new path instead of the
        // old.
        view.addViewNameChangedHandler(new EventHandler<EmptyArgs>() {
            @Override
            public void invoke(Object sender, EmptyArgs args) {
                unsubscribeFromCollaborationUpdates();
                subscribeForCollaborationUpdates();
            }
        });
        // Subscribes right away; if the view has no name yet, nothing is registered until the
        // name-changed handler runs.
        subscribeForCollaborationUpdates();
    }

    private void subscribeForCollaborationUpdates() {
        String currentViewName = view.getViewName();
        // A view without a name has no broadcast path, so no handler is added and
        // viewUpdateFlagPath stays null.
        if (currentViewName != null) {
            viewUpdateFlagPath = CollaborationManager.getViewUpdateBroadcastPath(currentViewName, false);
            view.getFramework().getState().getStateManager().addValueChangedHandler(viewUpdateFlagPath, onViewUpdated);
        }
    }

    private void unsubscribeFromCollaborationUpdates() {
        if (viewUpdateFlagPath != null) {
            view.getFramework().getState().getStateManager().removeValueChangedHandler(viewUpdateFlagPath, onViewUpdated);
            // Cleared so a second unsubscribe, or one with no prior subscription, does nothing.
            viewUpdateFlagPath = null;
        }
    }

    /**
     * Gets the local web session id. This corresponds to the UUID that will be used to mark messages as local versus remote.
     */
    public UUID getLocalSessionId() {
        return view.getFramework().getWebClient().getSessionId();
    }

    /**
     * Gets the current AcetateToolset for the view. May be null.
     */
    public AcetateToolset getToolset() {
        return toolset;
    }

    /**
     * Sets the current AcetateToolset for the view.
     * 
     * @param toolset The AcetateToolset instance that will be used when the client is about to call draw() on the CollaborationLayer.
     */
    public void setToolset(AcetateToolset toolset) {
        this.toolset = toolset;
    }

    /**
     * Gets the GraphicsAdapter where drawing should occur. This may be null when the CollaborationLayer is not currently
     * drawing to a graphics context.
     */
    public GraphicsAdapter getGraphics() {
        return graphics;
    }

    /**
     * <summary>
     * Sets the GraphicsAdapter where drawing should occur.
     * </summary>
     * 
     * <param name="graphics">
     * The Graphics adapter to draw with.
     * </param>
     */
    public void setGraphics(GraphicsAdapter graphics) {
        this.graphics = graphics;
    }

    /**
     * Converts X and Y coordinates normalized to the underlying image into pixel coordinates using the associated view.
     * 
     * @param x Normalized X value [0.0, 1.0]
     * @param y Normalized Y value [0.0, 1.0]
     * @return Point representing the <i>x,y</i> coordinates in local pixel coordinates.
     */
    public CalriNorPoint normalizedCoordinatesToView(double x, double y) {
        // Transform the incoming normalized coordinates into potentially out of date image coordinates
        CalriNorPoint denormalized = view.denormalizeImagePoint(new CalriNorPoint(x, y));

        // Transform the image coordinates to the view
        return view.imageToView(denormalized);
    }

    /**
     * Removes all acetate markup from the current view and transmits the change over the network.
     */
    public void clear() {
        view.getFramework().getCollaborationManager().removeAcetateMarkup(view.getViewName());
    }

    /**
     * Draws the current AcetateToolset markup for the associated View.
     * 
     * @param graphics The GraphicsAdapter to draw to.
     */
    public void drawMarkup(GraphicsAdapter graphics) {
        // Only draw if we can get a connected view collaboration view and there is a toolset
        if (view.isViewConnected() && toolset != null) {
            // Immediately cache the active viewname as this won't change while we are drawing
            String viewName = view.getViewName();

            // Get the current cached view collaboration information (if any)
            Element currentView = view.getFramework().getCollaborationManager().getViewCollaborationInfo(viewName);

            // If there is collaboration information for this view name
            if (currentView != null) {
                // Published for the duration of the session loop so each tool's draw can fetch it
                // from the layer; reset to null afterwards so it is never used outside a draw.
                this.graphics = graphics;

                // Go through each session and render the markup
                Element sessions = currentView.getChild("Sessions");
                // A view entry with no Sessions child draws nothing.
                if (sessions != null) {
                    for (Element session : (List<Element>) sessions.getChildren()) {
                        renderSessionMarkup(session);
                    }
                }

                this.graphics = null;
            }
        }
    }

    /*
     * Renders a markup message from a specified session.
     */
    private void renderSessionMarkup(Element root) {
        // Extract the session id from the element name
        UUID sessionId = XmlUtility.getSessionId(root.getName());

        // Get the collaboration manager
        CollaborationManager collaborationManager = view.getFramework().getCollaborationManager();

        // If markup for the session should be shown
        if (collaborationManager.getMarkupVisible(sessionId)) {
            // Get the default color
            CalriNorColor defaultColor = collaborationManager.getSessionDefaultColor(sessionId);

            // Go through each markup type
            for (Element types : (List<Element>) root.getChildren()) {
                // Save the markup type
                String markupType = types.getName();

                // Go through the children of the type element
                for (Element instance : (List<Element>) types.getChildren()) {
                    // Extract the markup instance id from the name of the child
                    UUID instanceId = CollaborationManager.getInstanceIdFromElement(instance);
                    // Instances whose id resolves to the empty UUID are skipped and never drawn.
                    if (!UUIDUtil.EmptyUUID.equals(instanceId)) {
                        // Extract the markup data
                        Element markup = (Element) instance.getChildren().get(0);
                        // The draw call passes markupType, so the toolset chooses which tool draws
                        // each instance.
                        if (markup != null) {
                            // Draw
                            toolset.draw(this, sessionId, markupType, instanceId, markup, defaultColor);
                        }
                    }
                }
            }
        }
    }
}
