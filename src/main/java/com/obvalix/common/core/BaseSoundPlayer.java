/*
 * Tracks the load state of a SoundPool that a subclass creates and fills in loadSounds(), counting
 * the unlock sound apart from the rest. onLoadComplete only fires if the subclass registers this
 * object on its pool, and the unlock sample is only told apart once setUnlockSoundId has been
 * given its id. prepare() loads again only after release() has dropped the pool.
 */
package com.obvalix.common.core;

import android.content.Context;
import android.media.SoundPool;

/**
 * Holds a SoundPool that a subclass fills in loadSounds(), and tracks which sounds have loaded.
 */
public abstract class BaseSoundPlayer implements SoundPool.OnLoadCompleteListener {
    protected Context context;
    protected SoundPool soundPool;
    private int unlockSoundId = 0;
    private volatile boolean ready = false;
    private volatile boolean unlockSoundReady = false;

    public BaseSoundPlayer(Context context) {
        this.context = context;
    }

    protected abstract void loadSounds();

    @Override
    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
        // A non-zero status is a failed load, so neither flag changes.
        if (status != 0) {
            return;
        }
        // Every other sample sets the same flag, so isReady turns true as soon as the first of
        // them loads.
        if (sampleId == unlockSoundId) {
            unlockSoundReady = true;
        } else {
            ready = true;
        }
    }

    /** A sound other than the unlock one has loaded. */
    public boolean isReady() {
        return ready;
    }

    public boolean isUnlockSoundReady() {
        return unlockSoundReady;
    }

    public void setUnlockSoundId(int id) {
        unlockSoundId = id;
    }

    public int getUnlockSoundId() {
        return unlockSoundId;
    }

    /** Loads the sounds again after a release. */
    public void prepare() {
        if (soundPool == null) {
            loadSounds();
        }
    }

    public void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        // Cleared so that callers wait for the new loads after the next prepare().
        ready = false;
        unlockSoundReady = false;
    }
}
