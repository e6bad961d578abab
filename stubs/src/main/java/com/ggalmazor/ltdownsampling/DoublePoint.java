// Stand-in for the downsampling library's point of two doubles (the library is not served, see LTThreeBuckets).
package com.ggalmazor.ltdownsampling;

public class DoublePoint implements Point
{
	private final double x;
	private final double y;

	public DoublePoint(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}
}
