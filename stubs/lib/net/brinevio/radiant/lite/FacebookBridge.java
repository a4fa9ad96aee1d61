package net.brinevio.radiant.lite;

/**
 * Stand-in for the game's bridge to the Facebook SDK, a sign-in service that is not part of this
 * build. No Facebook session exists here, so there is never a token.
 */
public final class FacebookBridge {
    public static String getFacebookToken() {
        return null;
    }
}
