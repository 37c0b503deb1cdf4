package calrinor.android.client.ui;

import android.graphics.Path;

import calrinor.client.collaboration.PathAdapter;

/**
 * CalriNor path adapter implementation that wraps an Android Path.
 *
 */
class PathAdapterImpl implements PathAdapter {
    private final Path path;
    /**
     * Counts every moveTo and lineTo call, so a path made of several subpaths reports the total
     * points across all of them.
     */
    private int numPoints;

    /**
     * Creates a new PathAdapterImpl instance.
     */
    PathAdapterImpl() {
        // A fresh Android Path per adapter lets each drawn path be built up independently.
        this.path = new Path();
    }

    /* (non-Javadoc)
     * @see calrinor.client.collaboration.PathAdapter#size()
     */
    @Override
    public int size() {
        return numPoints;
    }

    /* (non-Javadoc)
     * @see calrinor.client.collaboration.PathAdapter#moveTo(double, double)
     */
    @Override
    public void moveTo(double x, double y) {
        numPoints++;
        path.moveTo((float) x, (float) y);
    }

    /* (non-Javadoc)
     * @see calrinor.client.collaboration.PathAdapter#lineTo(double, double)
     */
    @Override
    public void lineTo(double x, double y) {
        numPoints++;
        path.lineTo((float) x, (float) y);
    }

    /**
     * Retrieves the underlying Android Path instance.
     */
    Path getPath() {
        return path;
    }

}
