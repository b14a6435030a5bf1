package com.elbeto.sdk.union.api;

/**
 * The game's exit listener, handed to the plug-in's exit.
 */
public interface OnExitListener {
}
