/*
 * Only holds the State enum; the private constructor keeps the class from being instantiated.
 */
package com.obvalix.common.core;

public final class DragEffect {
    /**
     * The particle sets switch on the ordinal, so the order of the constants matters.
     */
    public enum State {
        NONE, CANCEL, UNLOCK, FADEOUT
    }

    private DragEffect() {
    }
}
