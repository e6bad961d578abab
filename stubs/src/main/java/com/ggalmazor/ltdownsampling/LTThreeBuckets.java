// Stand-in for the downsampling library, which is not served: replaces it with a plain
// Largest-Triangle-Three-Buckets downsampling written from the algorithm's description.
package com.ggalmazor.ltdownsampling;

import java.util.ArrayList;
import java.util.List;

public class LTThreeBuckets
{
	// Keeps the first and last points; the points between them are split into the given number of buckets,
	// and from each bucket the point is kept that forms the largest triangle with the point kept before it
	// and the average of the next bucket, so buckets + 2 points come back. Shorter inputs come back unchanged.
	public static <T extends Point> List<T> sorted(List<T> input, int buckets)
	{
		int n = input.size();

		if (n <= buckets + 2)
			return input;

		List<T> result = new ArrayList<>(buckets + 2);
		T previous = input.get(0);
		result.add(previous);

		for (int b = 0; b < buckets; b++)
		{
			int start = bucketStart(b, buckets, n);
			int end = bucketStart(b + 1, buckets, n);
			int nextEnd = b + 1 < buckets ? bucketStart(b + 2, buckets, n) : n;

			double avgX = 0, avgY = 0;

			for (int i = end; i < nextEnd; i++)
			{
				avgX += input.get(i).getX();
				avgY += input.get(i).getY();
			}

			avgX /= nextEnd - end;
			avgY /= nextEnd - end;

			T chosen = null;
			double maxArea = -1;

			for (int i = start; i < end; i++)
			{
				T p = input.get(i);
				double area = Math.abs((previous.getX() - avgX) * (p.getY() - previous.getY()) - (previous.getX() - p.getX()) * (avgY - previous.getY()));

				if (area > maxArea)
				{
					maxArea = area;
					chosen = p;
				}
			}

			result.add(chosen);
			previous = chosen;
		}

		result.add(input.get(n - 1));
		return result;
	}

	// Index of the first point of bucket b, the middle points (1 .. n-2) being shared out evenly
	private static int bucketStart(int b, int buckets, int n)
	{
		return 1 + (int) ((long) b * (n - 2) / buckets);
	}
}
