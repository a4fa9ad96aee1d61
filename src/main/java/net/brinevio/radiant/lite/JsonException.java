package net.brinevio.radiant.lite;

/**
 * Checked exception for JSON syntax errors; JsonParser builds its messages.
 */
public final class JsonException
extends Exception {

    public JsonException(String message) {
        super(message);
    }

}
