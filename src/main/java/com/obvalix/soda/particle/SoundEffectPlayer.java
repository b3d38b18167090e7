/*
 * Loads a touch-down sound and an unlock sound into a one-stream SoundPool and plays them by kind,
 * at the volume read from GlobalSettings.
 */
package com.obvalix.soda.particle;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.obvalix.common.core.BaseSoundPlayer;
import com.obvalix.soda.R;
import com.xlocker.core.sdk.GlobalSettings;

public class SoundEffectPlayer extends BaseSoundPlayer {
	private int[] soundIds = new int[1];

	public SoundEffectPlayer(Context context) {
		super(context);
		loadSounds();
	}

	@Override
	protected void loadSounds() {
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		soundPool.setOnLoadCompleteListener(this);
		soundIds[0] = soundPool.load(context, R.raw.soda_touchdown, 1);
		setUnlockSoundId(soundPool.load(context, R.raw.soda_unlock, 1));
		
	}

	/**
	 * Kind 0 plays the touch-down sound and kind 1 the unlock sound once it is loaded; other
	 * kinds, and any call before the pool is ready, do nothing.
	 */
	public void playSound(int kind) {
		if (soundPool != null && isReady()) {
			float v = GlobalSettings.getSoundVolume(context.getApplicationContext());
			switch (kind) {
				case 0:
					// Same volume on both channels, priority 0, no loop, normal playback rate.
					soundPool.play(soundIds[0], v, v, 0, 0, 1);
					break;
				case 1:
					if (isUnlockSoundReady()) {
						soundPool.play(getUnlockSoundId(), v, v, 0, 0, 1);
					}
					break;
			}
		}
	}
}
