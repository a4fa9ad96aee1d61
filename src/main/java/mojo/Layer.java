package mojo;

public class Layer extends Notifier {


} // END CLASS Layer
