/*
 * Declares a member-less Listener interface and a constructor that accepts one.
 */
package com.sybevia.earth3d;

public class TrackerCallbacks {

    public interface Listener {
    }

    public TrackerCallbacks(Listener listener) {
    }
}
