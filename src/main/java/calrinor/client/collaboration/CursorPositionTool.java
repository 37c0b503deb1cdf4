package calrinor.client.collaboration;

import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;
import calrinor.client.CalriNorPoint;
import calrinor.client.ViewProxy;
import calrinor.ui.MouseButtons;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.xml.XmlUtility;

/**
 * Renders a cursor icon for each user's mouse cursor position. If the local user should see their own mouse cursor,
 * the ShowLocalCursor property must be set to true.
 */
public class CursorPositionTool
        extends AcetateToolBase {
    // How big the arrow is in pixels
    private static final double CursorSize = 12.0;

    // How big the arrow head is in pixels
    private static final double HeadSize = 6.0;

    // Stroke thickness of the cursor arrow
    private static final int StrokeThickness = 2;

    // True if the local user's cursor should be shown too
    private boolean showLocalCursor;

    // Reference to the local mouse markup element to re-use between messages
    private final Element markup;

    /**
     * Instantiates a new instance of the CursorPositionTool class.
     */
    public CursorPositionTool() {
        markup = new Element("Markup");
    }

    /**
     * Gets a value indicating whether to show the cursor attached to the local mouse.
     */
    public boolean isShowLocalCursor() {
        return showLocalCursor;
    }

    /**
     * Sets a value indicating whether to show the cursor attached to the local mouse.
     * 
     * @param showLocalCursor True to show the local mouse cursor, otherwise false.
     */
    public void setShowLocalCursor(boolean showLocalCursor) {
        this.showLocalCursor = showLocalCursor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(CollaborationLayer layer, UUID sessionId, UUID instanceId, Element markup, CalriNorColor defaultColor) {
        // Only draw if enabled or this is a remote user
        if (!sessionId.equals(layer.getLocalSessionId()) || showLocalCursor) {
            // Missing values fall back to the top-left corner with the button up.
            double x = XmlUtility.getTextAs(Double.class, markup, "X", 0.0);
            double y = XmlUtility.getTextAs(Double.class, markup, "Y", 0.0);
            boolean buttonDown = XmlUtility.getTextAs(Boolean.class, markup, "ButtonDown", false);

            CalriNorPoint point = layer.normalizedCoordinatesToView(x, y);

            GraphicsAdapter graphics = layer.getGraphics();
            graphics.setColor(defaultColor);

            // Scales pixel sizes relative to 96 DPI; at 192 DPI the factor is 2, so a stroke of 2
            // becomes 4 and the arrow grows from 12 to 24 pixels.
            double scaleFactor = graphics.getDPI() / 96.0;

            // The cast truncates: at 120 DPI the factor is 1.25 and the thickness is 2, not 2.5.
            int thickness = (int) (StrokeThickness * scaleFactor);
            if (buttonDown) {
                // A pressed button doubles the stroke, so the same 96 DPI cursor is drawn 4 pixels
                // thick.
                thickness *= 2;
            }

            graphics.setStrokeThickness(thickness);

            // Render the arrow
            graphics.drawPath(createArrow(point.getX(), point.getY(), graphics, scaleFactor));
        }
    }

    /*
     * Generates a PathAdapter to draw the arrow at the specified starting point.
     */
    private PathAdapter createArrow(double x, double y, GraphicsAdapter graphics, double scaleFactor) {
        // The arrow points up and left from (x, y): a diagonal shaft down-right plus two head
        // strokes along the axes meeting at the tip.
        PathAdapter path = graphics.createPath();

        path.moveTo(x, y);
        // Draw the main line of the arrow
        path.lineTo(x + CursorSize * scaleFactor, y + CursorSize * scaleFactor);

        // Draw the arrow head
        path.moveTo(x, y + HeadSize * scaleFactor);
        path.lineTo(x, y);
        path.lineTo(x + HeadSize * scaleFactor, y);

        return path;
    }

    /**
     * Captures mouse messages from the associated View and publishes the mouse cursor position if the mouse is
     * over the view.
     * 
     * @param e Event args describing the mouse message.
     */
    @Override
    protected void onViewMouseEvent(CalriNorMouseEventArgs e) {
        switch (e.getEventType()) {
        case MouseEnter:
            // Entering the view does nothing
            break;
        case MouseLeave:
            // Exiting the view ensures any previous markup is removed
            removeMarkup();
            break;
        case MouseMove:
        case MouseUp:
        case MouseDown:
            // Update the markup while the user is interacting with the view

            ViewProxy view = getView();

            int width = view.getWidth();
            int height = view.getHeight();

            // A zero-sized view cannot bound the cursor, so the event is ignored and no markup is
            // sent or removed.
            if (width > 0 && height > 0) {
                CalriNorPoint sizeAsPoint = new CalriNorPoint(width, height);
                // Transform the view size to image coordinates
                sizeAsPoint = view.viewToImage(sizeAsPoint);

                // Get the X/Y coordinate of the mouse
                double x = e.getX();
                double y = e.getY();

                // If the position of the cursor is within the image
                if (x >= 0 && y >= 0 && x < sizeAsPoint.getX() && y < sizeAsPoint.getY()) {
                    generateMarkup(e);

                    // Decide to start/update markup
                    if (!isMarkupInstanceStarted()) {
                        // The first in-bounds event starts the instance; every later one updates
                        // that same instance.
                        startMarkup(markup, true);
                    } else {
                        updateMarkup(markup);
                    }
                } else {
                    // Otherwise the mouse is outside the image bounds
                    removeMarkup();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMarkupType() {
        return "CursorPosition";
    }

    /**
     * {@inheritDoc}
     * 
     * @return Always returns false as the cursor position tool is not mutually exclusive and it is acceptable to
     *         have the mouse cursor markup along with any other tool.
     */
    @Override
    public boolean isMutuallyExclusive() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOneShot() {
        return false;
    }

    /*
     * Generates mouse position markup.
     */
    private void generateMarkup(CalriNorMouseEventArgs e) {
        // Save the mouse location at the time of the event
        CalriNorPoint normalized = getView().normalizeImagePoint(new CalriNorPoint(e.getX(), e.getY()));
        XmlUtility.setText(markup, "X", Double.toString(normalized.getX()));
        XmlUtility.setText(markup, "Y", Double.toString(normalized.getY()));

        // Save whether any button was pressed
        boolean buttonDown = !e.getButtons().contains(MouseButtons.None);
        XmlUtility.setText(markup, "ButtonDown", Boolean.toString(buttonDown));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDeactivated() {
        if (isMarkupInstanceStarted()) {
            // Remove the mouse position markup
            removeMarkup();
        }
    }
}
