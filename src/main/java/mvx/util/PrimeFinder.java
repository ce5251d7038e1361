package mvx.util;

/**
 * Finds prime numbers for hashtable capacities.
 */
public class PrimeFinder
{
	/**
	 * @return the smallest prime that is not less than n
	 */
	public static int getPrime(int n)
	{
		if (n <= 2)
			return 2;
		if ((n & 1) == 0)
			n++;
		while (!isPrime(n))
			n += 2;
		return n;
	}

	private static boolean isPrime(int n)
	{
		for (int d = 3; d <= n / d; d += 2)
		{
			if (n % d == 0)
				return false;
		}
		return true;
	}
}
