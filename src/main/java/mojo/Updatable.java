package mojo;

/**
 * Base class for objects with a single update step.
 */

public abstract class Updatable {

    /**
     * Performs the update step.
     */
public abstract void update();

}
