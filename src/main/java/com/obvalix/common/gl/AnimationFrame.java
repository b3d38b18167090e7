/*
 * Holds the current animated value passed to AnimationListener.onUpdate.
 */
package com.obvalix.common.gl;

public class AnimationFrame {
    public float value;
}
