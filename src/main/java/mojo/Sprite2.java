package mojo;

public final class Sprite2 extends ObjectTable {

} // END CLASS Sprite2
