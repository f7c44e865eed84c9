package bc.org.bouncycastle.util;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class a {
    private static final BigInteger a = BigInteger.valueOf(0);

    /**
     * Return a BigInteger (toByteArray) that is unsigned (i.e. strips out a leading
     * 00 byte if present).
     * 
     * @param i BigInteger
     * @return a byte[]
     */
    public static byte[] a(BigInteger i)
    {
    	byte[] bytes = i.toByteArray();
    	// toByteArray adds a leading zero byte only when the top bit of the magnitude is set, to
    	// keep the sign positive. Dropping it gives the unsigned form: 255 gives {0x00, 0xFF},
    	// which becomes {0xFF}. Zero gives {0x00} and so comes back as an empty array. Negative
    	// values keep their two's complement bytes.
    	if (bytes[0] == 0)
    	{
    		byte[] tmp = new byte[bytes.length - 1];
    		System.arraycopy(bytes, 1, tmp, 0, tmp.length);
    		return tmp;
    	} else
    	{
    		return bytes;
    	}
    }
    
    /**
     * Return a random BigInteger not less than 'min' and not greater than 'max'
     * 
     * @param min the least value that may be generated
     * @param max the greatest value that may be generated
     * @param random the source of randomness
     * @return a random BigInteger value in the range [min,max]
     */
    public static BigInteger a(BigInteger min, BigInteger max, SecureRandom random)
    {
        int cmp = min.compareTo(max);
        if (cmp >= 0)
        {
            if (cmp > 0)
            {
                throw new IllegalArgumentException("'min' may not be greater than 'max'");
            }

            // Equal bounds return min without reading from random.
            return min;
        }

        // When min is large next to max, rejection sampling below would rarely land in range. So
        // this draws from [0, max - min] and shifts the result up by min.
        if (min.bitLength() > max.bitLength() / 2)
        {
            return a(a, max.subtract(min), random).add(min);
        }

        // Rejection sampling: each draw is uniform over max.bitLength() bits, and only values in
        // [min, max] are kept, for at most 1000 tries.
        for (int i = 0; i < 1000; ++i)
        {
        	BigInteger x = new BigInteger(max.bitLength(), random);
            if (x.compareTo(min) >= 0 && x.compareTo(max) <= 0)
            {
                return x;
            }
        }

        // fall back to a restricted method
        return new BigInteger(max.subtract(min).bitLength() - 1, random).add(min);
    }
}
