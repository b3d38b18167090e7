package com.obvalix.common.widget;

/**
 * What getEffectBridge hands back to the host once the renderer is joined to the drag layer.
 */
public abstract class EffectBridge {
}
