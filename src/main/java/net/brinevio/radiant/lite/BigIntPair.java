/*
 * Holds two mutable BigInteger values as public fields; the no-argument constructor leaves both
 * null.
 */
package net.brinevio.radiant.lite;

import java.math.BigInteger;

public final class BigIntPair
{
    public BigInteger first;
    public BigInteger second;
    
    public BigIntPair()
    {
    }
    
    public BigIntPair(BigInteger a, BigInteger b)
    {
        this.first = a;
        this.second = b;
    }
}
