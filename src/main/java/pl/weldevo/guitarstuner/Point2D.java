/*
 * Mutable 2-D point with a factory and a helper that places a point at an angle on a circle.
 */
package pl.weldevo.guitarstuner;

public class Point2D
{
	public double x;
	public double y;

	static Point2D of(double x, double y)
	{
		return new Point2D(x, y);
	}

	private Point2D()
	{
	}

	private Point2D(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	// Point on the circle around circleCenter at the given angle
	static Point2D offsetFrom(double angle, Point2D circleCenter, double circleRadius)
	{
		Point2D result = new Point2D();
		// With angle 0 the result is (cx − r, cy), left of the centre; with angle π/2 it is (cx,
		// cy − r).
		result.x = circleCenter.x - circleRadius * Math.cos(-angle);
		result.y = circleCenter.y + circleRadius * Math.sin(-angle);
		return result;
	}
}
