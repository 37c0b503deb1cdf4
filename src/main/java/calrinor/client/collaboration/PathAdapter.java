package calrinor.client.collaboration;

/**
 * Path object in image coordinates that can be passed to the GraphicsAdapter to render.
 */
public interface PathAdapter {

	/**
	 * Adds a line to this Path.
	 * 
	 * @param x x value of new point added to the Path.
	 * @param y y value of new point added to the Path.
	 */
	public void lineTo(double x, double y);

	/**
	 * Start a new Path at an x,y location.
	 * 
	 * @param x x value Starting point of Path.
	 * @param y y value Starting point of Path.
	 */
	public void moveTo(double x, double y);

	/**
     * Gets the number of points contained in the PathAdapter.
     * 
     * @return The count of points contained within the PathAdapter.
     */
    public int size();
}
