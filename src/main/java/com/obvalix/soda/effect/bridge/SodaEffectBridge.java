/*
 * The soda theme's bridge type; it adds no members to EffectBridge.
 */
package com.obvalix.soda.effect.bridge;

import com.obvalix.common.widget.EffectBridge;

public class SodaEffectBridge extends EffectBridge {
}
