/*
 * Hosts the game as a fullscreen landscape activity and forwards its lifecycle and input to the
 * surface view. onCreate publishes itself to Platform, detects TV-style devices, attaches the SDK
 * layer and builds the view it returns; the lifecycle hooks then toggle the shared resumed and
 * started flags and drive the view's surface. Input goes straight to the view, and results of
 * started activities are routed by request code.
 */
package mojo;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import net.brinevio.radiant.lite.BillingService;
import net.brinevio.radiant.lite.GooglePlayGamesService;

public class GameActivity extends Activity {

    /**
     * Static lifecycle flags read elsewhere: onStart sets both, onPause clears resumed and onStop
     * clears started.
     */
    public static boolean resumed, started;
    public static boolean isTv;

    private GameSurfaceView view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Platform.activity = this;

        UiModeManager uiModeManager = (UiModeManager)getSystemService(Context.UI_MODE_SERVICE);
        // Counts as TV when the UI mode is television, the launch intent has the leanback launcher
        // category, or the device has no touchscreen; Platform.init turns this into a feature bit.
        isTv = (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || getIntent().hasCategory("android.intent.category.LEANBACK_LAUNCHER")
                || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

        SDK.detect();
        SDK.instance.attach(this);

        // Below API level M, cached files are restored here and backed up in onStop; a failure is
        // only printed so startup continues.
        if (SDK.sdkLevel < Build.VERSION_CODES.M) {
            try {
                CacheUtils.restoreFiles(this);
                CacheUtils.scheduleCleanup(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Window window = getWindow();
        window.setBackgroundDrawable(null);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Runs before setContentView below, which the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (SDK.sdkLevel >= Build.VERSION_CODES.GINGERBREAD) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        }

        view = SDK.instance.createSystemUi((Context)this);
        view.initView();
        setContentView(view);

        ControllerInput.init(this);
    }

    @Override
    protected void onResume() {
        ControllerInput.resume();
        SDK.instance.start();
        resumed = true;
        view.refreshSurface();
        super.onResume();
    }

    @Override
    protected void onPause() {
        resumed = false;
        view.pauseIfRunning();
        ControllerInput.pause();
        SDK.instance.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        view.stopIfRunning();
        BillingService.unbind();

        ControllerInput.exit();
        GooglePlayGamesService.shutdown();

        super.onDestroy();

        // Terminates the process after teardown, so all static fields start fresh on the next
        // launch.
        System.exit(0);
    }

    @Override
    protected void onStart() {
        resumed = started = true;
        view.noOp();
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (SDK.sdkLevel < Build.VERSION_CODES.M) {
            try {
                CacheUtils.backupFiles(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        view.dropFixedSize();
        started = false;
        super.onStop();
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // One request code goes to billing, two go to the game service, and any other falls back
        // to the default handling.
        if (request == 29697)
            BillingService.getInstance().onActivityResult(request, result, data);
        else if (request == 29442 || request == 29443)
            GooglePlayGamesService.getInstance().onActivityResult(request, result);
        else
            super.onActivityResult(request, result, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return view.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return view.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return view.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only events whose source has the joystick class bit are consumed, and only when the
        // surface view reads them; all others return false.
        return (SDK.instance.getSource(event) & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && Platform.surfaceView.readJoystick(event);
    }
}
