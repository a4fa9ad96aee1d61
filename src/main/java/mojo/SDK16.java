/*
 * Tracks attached input devices through InputManager and publishes, as Platform.extraFlags,
 * whether any physical joystick or alphabetic keyboard is present. attach must run before start,
 * since start registers the listener on the manager attach obtained; start and stop pair that
 * registration, and each add or remove rescans all devices. It also picks a frame-pacing surface
 * class for a fixed list of device models.
 */
package mojo;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;

public class SDK16 extends SDK14 implements InputManager.InputDeviceListener {
    private InputManager inputManager;

    @Override
    public final void attach(Activity a) {
        super.attach(a);
        inputManager = (InputManager) a.getSystemService(Context.INPUT_SERVICE);
    }

    @Override
    public final void start() {
        super.start();
        // A null handler delivers callbacks on the calling thread's looper.
        inputManager.registerInputDeviceListener(this, null);
        // Scans once at start, because devices attached while stopped sent no callback.
        refreshDevices();
    }

    @Override
    public final void stop() {
        super.stop();
        inputManager.unregisterInputDeviceListener(this);
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        refreshDevices();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        refreshDevices();
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
    }

    // Collects joystick (8) and physical alphabetic keyboard (0x10) flags of all attached devices
    private void refreshDevices() {
        int ids[] = inputManager.getInputDeviceIds();

        int flags = 0;
        for (int i = 0; i < ids.length; ++i) {
            InputDevice device = inputManager.getInputDevice(ids[i]);
            if (device != null) {
                int caps = 0;
                // Virtual devices add no flags.
                if (!device.isVirtual()) {
                    int mask = device.getSources();
                    // The whole source mask must match, because source constants share class bits
                    // with other sources.
                    if ((mask & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) caps |= 8;
                    if ((mask & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) caps |= 0x10;
                }
                flags |= caps;
            }
        }

        // updateFlags runs only when the combined flags change, e.g. plugging in a second gamepad
        // leaves bit 8 set and triggers nothing.
        if (Platform.extraFlags != flags) {
            Platform.extraFlags = flags;
            Platform.updateFlags();
        }
    }

    @Override
    public final GameSurfaceView createSystemUi(Context context) {
        String model = Build.MODEL;
        String board = Build.BOARD;
        String device = Build.DEVICE;

        // Build fields can be null, so empty strings keep the comparisons below from throwing.
        if (model == null) model = "";
        if (board == null) board = "";
        if (device == null) device = "";

        boolean preferChoreographer = model.startsWith("Nexus") || model.startsWith("GT-I9300") || model.equals("SHIELD") || model.equals("XT1032") || board.equals("cardhu") || device.equals("evita") || device.equals("cancro") || device.equals("bueller");
        if (preferChoreographer) {
            try {
                // If this class is present VsyncThread is used; if the lookup throws,
                // ChoreographerThread is used instead.
                Class.forName("android.view.DisplayEventReceiver");
                return new VsyncThread(context);
            } catch (Exception e) {
                return new ChoreographerThread(context);
            }
        }

        return new RenderThread(context);
    }
}
