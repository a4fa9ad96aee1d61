/*
 * Declares Layer as a Notifier subclass that adds no members of its own.
 */
package mojo;

public class Layer extends Notifier {


}
