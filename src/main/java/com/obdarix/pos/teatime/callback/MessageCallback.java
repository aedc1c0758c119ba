/*
 * Listener contract that receives a single message string.
 */
package com.obdarix.pos.teatime.callback;

public interface MessageCallback {
    public void onMessage(String message);
}
