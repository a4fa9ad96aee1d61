package host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for the device's clock (a Robolectric shadow, registered in robolectric.properties):
 * Robolectric's clock only moves when told to, so a thread that sleeps would not wait at all and the
 * game's render thread would run its 30 frames a second as fast as the machine allows. Here a sleep
 * waits for real, and the clock moves on by the time slept.
 */
@Implements(SystemClock.class)
public final class DeviceClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
