// Stand-in for the downsampling library's point type (the library is not served, see LTThreeBuckets).
package com.ggalmazor.ltdownsampling;

public interface Point
{
	double getX();
	double getY();
}
