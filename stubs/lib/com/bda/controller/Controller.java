/*
 * Stand-in for the MOGA controller library (com.bda.controller), which is not in this build.
 * Written from its only caller, mojo.ControllerInput (not from the real library): it holds just the
 * members that class calls. It behaves as a device with no MOGA controller connected: the
 * connection state is never 1, every button reads as released and every axis reads 0.
 */
package com.bda.controller;

import android.content.Context;

public final class Controller {

    private Controller() {
    }

    /** A handle for the given context. */
    public static Controller getInstance(Context context) {
        return new Controller();
    }

    /** Starts the handle; there is no controller service to bind to, so it reports false. */
    public boolean init() {
        return false;
    }

    /** Releases the handle; nothing is held. */
    public void exit() {
    }

    /** Nothing to resume: no controller is attached. */
    public void onResume() {
    }

    /** Nothing to pause: no controller is attached. */
    public void onPause() {
    }

    /**
     * State query: ControllerInput asks 1 (connection, 1 = connected) and 4 (the controller's dpad
     * kind). With no controller attached every state reads 0.
     */
    public int getState(int state) {
        return 0;
    }

    /** Button state: 0 = pressed, 1 = released (ControllerInput XORs with 1). None is pressed. */
    public int getKeyCode(int keyCode) {
        return 1;
    }

    /** Axis value in -1..1 (triggers 0..1); all at rest. */
    public float getAxisValue(int axis) {
        return 0f;
    }
}
