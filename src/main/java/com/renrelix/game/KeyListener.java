/*
 * Callback type that receives a single key code per press.
 */
package com.renrelix.game;

public interface KeyListener {
    void onKey(int keyCode);
}
