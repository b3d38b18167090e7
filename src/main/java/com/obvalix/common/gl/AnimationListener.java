/*
 * Callbacks ValueAnimation makes on the main looper: each step, then the end.
 */
package com.obvalix.common.gl;

public interface AnimationListener {
    void onUpdate(AnimationFrame frame);

    void onEnd();
}
