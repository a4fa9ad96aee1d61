/*
 * Abstract notifier whose subclasses supply a string through initAtlases.
 */
package net.brinevio.radiant.lite;

public abstract class LabeledItem extends mojo.Notifier {

	public abstract String initAtlases();
}
