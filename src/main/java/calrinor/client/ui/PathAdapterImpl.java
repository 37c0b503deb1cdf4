/*
 * Builds a GeneralPath from moveTo and lineTo calls while counting them; size reports that count
 * and getPath hands out the path being built.
 */
package calrinor.client.ui;

import java.awt.geom.GeneralPath;

import calrinor.client.collaboration.PathAdapter;

class PathAdapterImpl implements PathAdapter
{
	private int					numPoints;
	private final GeneralPath	path	= new GeneralPath();

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.collaboration.PathAdapter#size()
	 */
	@Override
	public int size()
	{
		return numPoints;
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.collaboration.PathAdapter#moveTo(double, double)
	 */
	@Override
	public void moveTo(double x, double y)
	{
		numPoints++;
		// Coordinates are narrowed to float, so doubles beyond float precision are rounded.
		path.moveTo((float) x, (float) y);
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.collaboration.PathAdapter#lineTo(double, double)
	 */
	@Override
	public void lineTo(double x, double y)
	{
		numPoints++;
		path.lineTo((float) x, (float) y);
	}

	/**
	 * @return the path
	 */
	GeneralPath getPath()
	{
		// Returns the live path, not a copy, so later moveTo and lineTo calls keep changing it.
		return path;
	}
}
