/*
 * Stand-in for the lock-screen host app's SDK class of the same name, which the host provides at run
 * time and which is not to be had here: the sound volume is the system stream's, from AudioManager.
 */
package com.xlocker.core.sdk;

import android.content.Context;
import android.media.AudioManager;

public final class GlobalSettings {
    private GlobalSettings() {
    }

    /** The system stream's volume as a fraction of its maximum. */
    public static float getSoundVolume(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        return max > 0 ? audio.getStreamVolume(AudioManager.STREAM_SYSTEM) / (float) max : 0f;
    }
}
