package calrinor.client.collaboration;

import calrinor.CalriNorColor;
import calrinor.client.ViewProxy;

/**
 * Base class for a GraphicsAdapter.
 */
public abstract class GraphicsAdapter {

    /**
     * The view that is the parent of the Graphics instance.
     */
    private final ViewProxy view;

    /**
     * Constructor for Graphics Adapter abstract class.
     * 
     * @param view The {@link ViewProxy} for which graphics is being adapted.
     */
    public GraphicsAdapter(ViewProxy view) {
        // Width and height are read from this view on every call, so they follow later view
        // resizes.
        this.view = view;
    }

    /**
     * Gets the view pixel width of the area covered by the graphics context.
     */
    public int getWidth() {
        return view.getWidth();
    }

    /**
     * Gets the view pixel height of the area covered by the graphics context.
     */
    public int getHeight() {
        return view.getHeight();
    }

    /**
     * Create a new path.
     * 
     * @return A new path object.
     */
    public abstract PathAdapter createPath();

    /**
     * Draw a path.
     * 
     * @param path Path to draw.
     */
    public abstract void drawPath(PathAdapter path);

    /**
     * Fills an oval with the current color defined by a specified bounding part.
     * 
     * @param x
     *            the oval's bounding rectangle.  This parameter specifies the x-axis coordinate of the upper left corner of the bounding rectangle.
     * @param y
     *            the oval's bounding rectangle.  This parameter specifies the y-axis coordinate of the upper left corner of the bounding rectangle.
     * @param width
     *            the oval's bounding rectangle.  This parameter specifies the width of the bounding rectangle.
     * @param height
     *            the oval's bounding rectangle.  This parameter specifies the height of the bounding rectangle.
     */
    public abstract void fillOval(double x, double y, double width, double height);

    /**
     * Gets the number of horizontal pixels per inch.
     * 
     * @return The number of horizontal pixels per inch.
     */
    public abstract double getDPI();

    /**
     * Gets the internal Graphics context used by the adapter. This is for internal use by the CalriNor SDK.
     */
    public abstract Object getGraphics();

    /**
     * Sets the current color of the graphics adapter.
     * 
     * @param color CalriNorColor of the graphics adapter.
     */
    public abstract void setColor(CalriNorColor color);

    /**
     * Sets the line thickness of the graphics adapter in pixels.
     * 
     * @param thickness line thickness, in pixels.
     */
    public abstract void setStrokeThickness(int thickness);
}
