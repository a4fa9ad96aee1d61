/*
 * Level 11 hooks: asks the Vibrator whether hardware exists, and dims the system bars with
 * low-profile mode whatever the immersive argument says.
 */
package mojo;

import android.os.Vibrator;
import android.view.View;

public class SDK11 extends SDK9 {
    @Override
    public final boolean hasVibrator(Vibrator vibrator) {
        return vibrator.hasVibrator();
    }

    @Override
    public void setImmersive(View view, boolean immersive) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
