/*
 * Formats a fixed label of four FixedMath.toFloat(0) values and has no other members.
 */
package net.brinevio.radiant.lite;

import mojo.FixedMath;

public final class Box {

    public final String toString() {
        return "<Box " + FixedMath.toFloat(0) + "," + FixedMath.toFloat(0) + "," + FixedMath.toFloat(0) + "," + FixedMath.toFloat(0) + ">";
    }


}
