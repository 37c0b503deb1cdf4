package calrinor.android.client.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import calrinor.CalriNorColor;
import calrinor.client.collaboration.GraphicsAdapter;
import calrinor.client.collaboration.PathAdapter;

/**
 * CalriNor GraphicsAdapter implementation that wraps the Android Canvas
 * object.
 *
 */
class GraphicsAdapterImpl extends GraphicsAdapter {
    private final Canvas canvas;
    private final Paint paint;
    private final float dpi;

    /**
     * Creates a new GraphicsAdapterImpl instance.
     */
    GraphicsAdapterImpl(View surface, Canvas graphics, float dpi) {
        // The view is wrapped in a new proxy for the base class; this class keeps only the canvas,
        // paint and dpi.
        super(new ViewProxyImpl(surface));
        this.canvas = graphics;
        this.paint = new Paint();
        // The paint is created in stroke style; fillOval switches it to fill style only while it
        // draws.
        this.paint.setStyle(Paint.Style.STROKE);
        this.dpi = dpi;
    }

    /* (non-Javadoc)
     * @see calrinor.client.collaboration.GraphicsAdapter#getDPI()
     */
    @Override
    public double getDPI() {
        return dpi;
    }

    /* (non-Javadoc)
     * @see calrinor.client.collaboration.GraphicsAdapter#setColor(calrinor.CalriNorColor)
     */
    @Override
    public void setColor(CalriNorColor color) {
        // Components are copied one by one so Android receives the same alpha, red, green and blue
        // values the CalriNorColor holds.
        paint.setColor(
                Color.argb(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue()));
    }

    /* (non-Javadoc)
     * @see calrinor.client.collaboration.GraphicsAdapter#setStrokeThickness(int)
     */
    @Override
    public void setStrokeThickness(int thickness) {
        // The integer thickness is passed as a float stroke width in canvas units without dpi
        // scaling.
        paint.setStrokeWidth(thickness);
    }

    /* (non-Javadoc)
     * @see calrinor.client.collaboration.GraphicsAdapter#fillOval(double, double, double, double)
     */
    @Override
    public void fillOval(double x, double y, double width, double height) {
        // x and y are treated as the oval's center, not its top-left corner: x=10, width=4 gives
        // left 8 and right 12.
        float halfWidth = (float) width / 2.0F;
        float halfHeight = (float) height / 2.0F;
        float left = (float) x - halfWidth;
        float top = (float) y - halfHeight;
        float right = (float) x + halfWidth;
        float bottom = (float) y + halfHeight;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(new RectF(left, top, right, bottom), paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /* (non-Javadoc)
     * @see calrinor.client.collaboration.GraphicsAdapter#createPath()
     */
    @Override
    public PathAdapter createPath() {
        return new PathAdapterImpl();
    }

    /* (non-Javadoc)
     * @see calrinor.client.collaboration.GraphicsAdapter#drawPath(calrinor.client.collaboration.PathAdapter)
     */
    @Override
    public void drawPath(PathAdapter path) {
        // The cast assumes the path came from createPath here; another PathAdapter implementation
        // throws ClassCastException.
        Path p = ((PathAdapterImpl)path).getPath();
        canvas.drawPath(p, paint);
    }

    /* (non-Javadoc)
     * @see calrinor.client.collaboration.GraphicsAdapter#getGraphics()
     */
    @Override
    public Object getGraphics() {
        return canvas;
    }
}
