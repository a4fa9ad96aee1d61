/*
 * Reads a game controller on devices below API level 21 and feeds its state into the game through
 * GameView and Platform. init must run first. If it does not run, or the SDK setup throws, every
 * other method does nothing, because each one checks for a null controller. resume and pause
 * follow the activity lifecycle. poll runs once per frame and uses the fields as state carried
 * between frames, so that only changes reach the view: key presses and releases, and axis updates.
 */
package mojo;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bda.controller.Controller;

// Controller input for devices below API level 21 via the com.bda.controller SDK.
// Checks the connection state every 32 frames, packs button states into a bitmask,
// converts axis values to 16.16 fixed point and passes changes to GameView.
public final class ControllerInput {
    
    /**
     * Connection flags read elsewhere. The value is 0 when no controller is connected, and
     * otherwise 8 plus bit 16 or bit 17, depending on the reported dpad state.
     */
    static int inputFlags;
    
    private static Controller controller;
    private static int controllerState;
    private static int dpadState;
    private static int lastKeyBits;
    private static int lastAxisBits;
    private static final int[] axisValues = new int[8];
    
    public static void init(Activity activity) {
    	if (SDK.sdkLevel < 21) {
			try {
	    		controller = Controller.getInstance(activity);
	    		controller.init();
			}
			catch (Exception e) {
				controller = null;
			}
			// Starting at -1 makes the first connection check in poll see a change and publish
			// flags.
			controllerState = -1;
		}
    }
    
    public static void exit() {
		if (controller != null) {
    		controller.exit();
		}
    }
    
    public static void resume() {
		if (controller != null) {
			controller.onResume();
		}
    }
    
    public static void pause() {
		if (controller != null) {
			controller.onPause();
		}
    }
    
    public static void poll() {
		if (controller != null) {
			if ((GameView.frameCount & 31) == 0) {
				// The dpad state is only read again when the connection state changes, not on
				// every frame.
				int connState = controller.getState(1);
				if (controllerState != connState) {
					controllerState = connState;
					int flags = 0;
					if (connState == 1) {
						dpadState = controller.getState(4);
						flags |= (8 | (1 << (dpadState == 0 ? 16 : 17)));
					}
					if (inputFlags != flags) {
						inputFlags = flags;
						Platform.updateFlags();
					}
				}
			}
			if (controllerState == 1) {
				// XOR with 1 inverts each getKeyCode result, so a result of 0 sets that button's
				// bit.
				int keyBits = 0
					| ((controller.getKeyCode(KeyEvent.KEYCODE_BUTTON_A) ^ 1) << 8)
					| ((controller.getKeyCode(KeyEvent.KEYCODE_BUTTON_B) ^ 1) << 9)
					| ((controller.getKeyCode(KeyEvent.KEYCODE_BUTTON_X) ^ 1) << 10)
					| ((controller.getKeyCode(KeyEvent.KEYCODE_BUTTON_Y) ^ 1) << 11)
					| ((controller.getKeyCode(KeyEvent.KEYCODE_BUTTON_L1) ^ 1) << 14)
					| ((controller.getKeyCode(KeyEvent.KEYCODE_BUTTON_R1) ^ 1) << 15)
					| ((controller.getKeyCode(KeyEvent.KEYCODE_BUTTON_START) ^ 1) << 1)
					| ((controller.getKeyCode(KeyEvent.KEYCODE_BUTTON_SELECT) ^ 1) << 7);
				if (dpadState == 1) {
					keyBits |= (((controller.getKeyCode(KeyEvent.KEYCODE_DPAD_UP) ^ 1) << 3)
							| ((controller.getKeyCode(KeyEvent.KEYCODE_DPAD_DOWN) ^ 1) << 4)
							| ((controller.getKeyCode(KeyEvent.KEYCODE_DPAD_LEFT) ^ 1) << 5)
							| ((controller.getKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT) ^ 1) << 6)
							| ((controller.getKeyCode(KeyEvent.KEYCODE_BUTTON_THUMBL) ^ 1) << 12)
							| ((controller.getKeyCode(KeyEvent.KEYCODE_BUTTON_THUMBR) ^ 1) << 13));
				}
				GameView view = GameView.instance;
				int diff = keyBits ^ lastKeyBits;
				if (diff != 0) {
					lastKeyBits = keyBits;
					int rem = diff;
					while (rem != 0) {
						// rem & -rem isolates the lowest changed bit, and bitCount(bit - 1) gives
						// its index; for example, bit 0x100 gives 0xFF and so index 8.
						int bit = rem & (-rem);
						rem &= ~bit;
						int bitIndex = Integer.bitCount(bit - 1);
						if ((bit & keyBits) != 0) {
							view.pressKey(bitIndex);
						}
						else {
							view.releaseKey(bitIndex);
						}
					}
				}
				// Scaling by 65536 turns the float axis value into 16.16 fixed point; 0.5 becomes
				// 32768.
				int rawLx = (int)(controller.getAxisValue(MotionEvent.AXIS_X) * 65536f);
				int rawLy = (int)(controller.getAxisValue(MotionEvent.AXIS_Y) * 65536f);
				int rawRx = (int)(controller.getAxisValue(MotionEvent.AXIS_Z) * 65536f);
				int rawRy = (int)(controller.getAxisValue(MotionEvent.AXIS_RZ) * 65536f);
				int rawLt = (int)(controller.getAxisValue(MotionEvent.AXIS_LTRIGGER) * 65536f);
				int rawRt = (int)(controller.getAxisValue(MotionEvent.AXIS_RTRIGGER) * 65536f);
				int lx = Math.abs(rawLx);
				int ly = Math.abs(rawLy);
				// The dead zone applies to both axes of a stick together, using the larger
				// magnitude. A stick at (0.2, 0.1) gives 13107, which is below 16000, so both are
				// zeroed. If either axis passes, both keep their raw values.
				if (Math.max(lx, ly) < 16000) {
					lx = 0;
					ly = 0;
				} else {
					lx = rawLx;
					ly = rawLy;
				}
				int rx = Math.abs(rawRx);
				int ry = Math.abs(rawRy);
				if (Math.max(rx, ry) < 16000) {
					rx = 0;
					ry = 0;
				} else {
					rx = rawRx;
					ry = rawRy;
				}
				// Trigger values below 5000 become 0, and that includes negative ones.
				if (rawLt < 5000) {
					rawLt = 0;
				}
				if (rawRt < 5000) {
					rawRt = 0;
				}
				int rawAxisBits = lx | ly | rx | ry | rawLt | rawRt;
				// The view is also updated when the previous frame was non-zero, so one all-zero
				// update follows a release and then updates stop. Slots 6 and 7 are never written.
				if ((rawAxisBits | lastAxisBits) != 0) {
					lastAxisBits = rawAxisBits;
					axisValues[0] = lx;
					axisValues[1] = ly;
					axisValues[2] = rx;
					axisValues[3] = ry;
					axisValues[4] = rawLt;
					axisValues[5] = rawRt;
					view.handleTouch(axisValues);
				}
			}
		}
    }
}
