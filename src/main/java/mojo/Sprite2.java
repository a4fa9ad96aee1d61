/*
 * Declares Sprite2 as a final ObjectTable subclass, so nothing can extend it further.
 */
package mojo;

public final class Sprite2 extends ObjectTable {

}
