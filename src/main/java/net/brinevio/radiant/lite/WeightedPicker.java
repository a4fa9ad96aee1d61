/*
 * Chooses one of several objects with probability weighted by the shares that were read in. It
 * returns an object obtained from the chosen entry, or null when all weights sum to 0.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.DataReader;

/**
 * Weighted random selector among objects. Selects one object using weights.
 */
public final class WeightedPicker extends GameObject {

    private int[] weights;
    private int totalWeight;
    private GameObject[] choices;

    @Override
    public final void read(DataReader reader) {
        int k = reader.readShort();
        this.weights = new int[k];
        this.choices = new GameObject[k];
        int j = 0;
        for (int i = 0; i < k; i++) {
            this.weights[i] = reader.readShort();
            this.choices[i] = (GameObject) reader.readObject();
            j += this.weights[i];
        }
        this.totalWeight = j;
    }

    public final GameObject pick() {
        int index = -1;
        int objectsLength = weights.length;
        if (totalWeight > 0) {
            int maxRoll = totalWeight - 1;
            int roll = CacheUtils.nextRandomInt(maxRoll);
            int counter = 0;
            index = objectsLength - 1;
            // The last entry is the fallback and is never tested. Example: with weights 3, 1, 2, a
            // roll of 4 gives counters 3 and 4, neither of which exceeds the roll, so index 2 is
            // chosen.
            for (int i = 0; i < objectsLength - 1; i++) {
                counter += weights[i];
                if (roll < counter) {
                    index = i;
                    break;
                }
            }
        }
        return index != -1 ? choices[index].obtain() : null;
    }
}
