/*
 * Static 16.16 helpers with no mutable state: mul and div widen to long so no fractional bits are
 * lost, sin folds any angle into the first quadrant before a polynomial, and atan2 and hypot build
 * on the same arithmetic.
 */
package mojo;

// 16.16 fixed-point arithmetic; angles are in radians (205888 = pi).
public final class FixedMath
{
  /**
   * An x within ±65 (about 0.001) counts as zero in atan2, which then returns ±π/2 without
   * dividing.
   */
  private static int EPSILON = 65;
  
  static
  {
    int[] logTable = { 26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0, 0 };
    int[] ln2Multiples = { 0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687, 545113,
      590539, 635965, 681391, 726817 };
  }
  
  public static int toFixed(int i)
  {
    return i << 16;
  }
  
  public static float toFloat(int f)
  {
    return f / 65536.0F;
  }
  
  public static int mul(int a, int b)
  {
    return (int)((long)a * b >> 16);
  }
  
  public static int div(int a, int b)
  {
    // Yields a·65536/b, so div(65536, 131072) is 32768, or 0.5; a zero b throws
    // ArithmeticException.
    return (int)(((long)a << 32) / b >> 16);
  }
  
  private static int abs(int i)
  {
    int mask = i >> 31;
    return (i ^ mask) - mask;
  }
  
  public static int roundFixed(int i)
  {
    // Adds 0.5, then drops the fraction, so halves round up; for a negative, -1.25 gives r =
    // -49152 and then -65536, or -1.0.
    int r = i + 32768;
    if ((0xFFFF & r) != 0) {
      if (r < 0) {
        r = -(-r & 0xFFFF0000) - 65536;
      } else {
        r &= 0xFFFF0000;
      }
    }
    return r;
  }
  
  public static int sin(int f)
  {
    int angle = f % 411776;
    // The remainder keeps the sign of f, so a full turn is added to negatives; j is the quadrant,
    // and 3π/2 (308832) gives j = 3 and a result of -1.0.
    int i = angle + (angle >> 31 & 0x64880);
    int j = i / 102944;
    int poly;
    switch (j)
    {
    case 0: 
      poly = sinPoly(i);
      break;
    case 1: 
      poly = sinPoly(205888 - i);
      break;
    case 2: 
      poly = -sinPoly(i - 205888);
      break;
    default: 
      poly = -sinPoly(411776 - i);
    }
    return poly;
  }
  
  private static int sinPoly(int fixedAngle)
  {
    int result;
    if (fixedAngle != 102944)
    {
      int square = (int)((long)fixedAngle * fixedAngle >> 16);
      int partial = square * ((square * 499 >> 16) - 10890) >> 16;
      
      partial += 65536;
      partial = (int)((long)partial * fixedAngle >> 16);
      result = partial;
    }
    else
    {
      result = 65536;
    }
    return result;
  }
  
  public static int cos(int f)
  {
    return sin(102944 - f);
  }
  
  public static int approxTan(int real)
  {
    int realSqr = mul(real, real);
    int t0 = mul(13323, realSqr);
    
    t0 += 20810;
    t0 = mul(t0, realSqr);
    
    t0 += 65536;
    t0 = mul(t0, real);
    return t0;
  }
  
  private static int approxAtan(int r)
  {
    int rr = mul(r, r);
    int t = mul(1365, rr);
    
    t = mul(t - 5579, rr);
    
    t += 11805;
    t = mul(t, rr);
    t = mul(t - 21646, rr);
    
    t += 65527;
    t = mul(t, r);
    return t;
  }
  
  public static int atan2(int y, int x)
  {
    int res;
    if (y == 0)
    {
      res = x < 0 ? 205888 : 0;
    }
    else
    {
      if ((x < -EPSILON) || (x > EPSILON))
      {
        int ratio = div(y, x);
        
        ratio = abs(ratio);
        int a;
        // ratio is now |y/x|; above 1 the code uses π/2 − atan(1/r) so the polynomial input stays
        // within [0, 1].
        if (abs(ratio) <= 65536)
        {
          a = approxAtan(ratio);
        }
        else
        {
          if (ratio < 0) {
            a = -102944 - approxAtan(div(65536, ratio));
          } else {
            a = 102944 - approxAtan(div(65536, ratio));
          }
        }
        // For y = x = -1.0, a is about π/4 and the result is a − π, about -3π/4.
        res = x > 0 ? y > 0 ? a : -a : y > 0 ? 205888 - a : a - 205888;
      }
      else
      {
        res = y > 0 ? 102944 : -102944;
      }
    }
    return res;
  }
  
  public static int hypot(int x, int y)
  {
    long a = (long)x * x + (long)y * y;
    if (a > 0L)
    {
      int opos = 1073741824;
      int b = 0;
      for (int shl = 30; 
          shl >= 0; shl--)
      {
        // opos equals 2^shl, so b1 is (b + opos)² − b², and the bit is kept while the remainder
        // still covers it; 3.0 and 4.0 give 5.0.
        long b1 = (((long)b + b + opos) << shl);
        if (a >= b1)
        {
          b += opos;
          a -= b1;
        }
        opos >>= 1;
      }
      return b;
    }
    return 0;
  }
  
  public static int fullTurn(int divisor)
  {
    return 411776;
  }
  
  public static int isqrt(int a)
  {
    // Same scheme on a plain int, so isqrt(17) is 4; zero or negative input gives 0.
    if (a > 0)
    {
      int opos = 32768;
      int b = 0;
      for (int shl = 15; 
          shl >= 0; shl--)
      {
        int b1 = ((b + b + opos) << shl);
        if (a >= b1)
        {
          b += opos;
          a -= b1;
        }
        opos >>= 1;
      }
      return b;
    }
    return 0;
  }
}
