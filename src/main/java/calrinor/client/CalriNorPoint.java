package calrinor.client;

/**
 * A point with double coordinates, used for view, image and normalized image positions.
 * The coordinates are mutable so that clipping can move an end point in place.
 */
public class CalriNorPoint {

	/**
	 * The fields are not final because setX and setY change the point in place. Every holder of a
	 * shared point sees the move.
	 */
	private double x;
	private double y;

	/**
	 * Creates a point at the given coordinates.
	 * @param x The X-coordinate.
	 * @param y The Y-coordinate.
	 */
	public CalriNorPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Gets the X-coordinate.
	 */
	public double getX() {
		return this.x;
	}

	/**
	 * Sets the X-coordinate.
	 */
	public void setX(double x) {
		this.x = x;
	}

	/**
	 * Gets the Y-coordinate.
	 */
	public double getY() {
		return this.y;
	}

	/**
	 * Sets the Y-coordinate.
	 */
	public void setY(double y) {
		this.y = y;
	}
}
