/*
 * Draws a lock-screen touch effect with OpenGL ES 2.0. A full-screen background layer, four
 * particle layers and two icon quads are built in the constructor, given shaders, textures and
 * blending in onSurfaceCreated, sized in onSurfaceChanged and drawn in onDrawFrame. Touch
 * callbacks defer beginDrag, updateDrag and onRelease through queueEvent and then request a frame.
 * A drag grows a shared radius and background scale with finger distance. On release the distance
 * either unlocks, animating the radius out to the screen diagonal, or cancels, shrinking it to
 * zero and then fading particle intensity, with the EffectListener told when the effect starts and
 * ends.
 */
package com.obvalix.soda.particle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Log;
import android.view.MotionEvent;

import com.obvalix.common.core.DragEffect;
import com.obvalix.common.core.render.BaseRenderer;
import com.obvalix.common.gl.AnimationFrame;
import com.obvalix.common.gl.AnimationListener;
import com.obvalix.common.gl.BitmapUtil;
import com.obvalix.common.gl.RenderTypes;
import com.obvalix.common.gl.ShaderProgram;
import com.obvalix.common.gl.ValueAnimation;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.soda.R;
import com.xlocker.core.sdk.LogUtil;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;

public class SodaParticleRenderer extends BaseRenderer {
	/**
	 * Particle intensity: 1 during a drag, animated toward 0 by the fade, and passed to every
	 * particle layer by applyIntensity.
	 */
	private float effectProgress = 0;
	private ValueAnimation fadeAnimation = null;
	private AnimationListener fadeCallback = null;
	/**
	 * Holds the unlock, release and fade animations in that order; beginDrag cancels each, and
	 * onDrawFrame counts the running ones to decide whether to keep requesting frames.
	 */
	ArrayList<ValueAnimation> animations = new ArrayList<ValueAnimation>();
	private SodaTouchEffect backgroundLayer = null;
	/**
	 * Red and green factors of the background color: 1 at rest, rising toward 1.5 while dragging
	 * or unlocking.
	 */
	private float scale = 1f;
	private float scaleAtRelease = 0;
	private Bitmap lockScreenImage = null;
	/**
	 * Release distance in pixels beyond which onRelease unlocks; it is also the touch distance at
	 * which updateDrag's mapped radius equals this value.
	 */
	private float unlockDistance = 0;
	private ValueAnimation releaseAnimation = null;
	private AnimationListener dragCallback = null;
	private SodaSmallParticles particleField = null;
	private float frameTime = 0;
	/**
	 * Center of the effect: the touch-down point, or the icon position when setIcon was called
	 * before the touch.
	 */
	private float dragStartX = 0;
	private float dragStartY = 0;
	private boolean dragging = false;
	private float iconX = 0;
	private float iconY = 0;
	/**
	 * Set by setIcon and cleared on each release, so an icon position anchors only the next drag.
	 */
	private boolean iconSet = false;
	/**
	 * Marks a bitmap waiting to be uploaded in the next onDrawFrame.
	 */
	private boolean backgroundPending = false;
	/**
	 * Screen diagonal from onSurfaceChanged; it normalizes the drag scale and is the unlock
	 * animation's final radius.
	 */
	private float maxRadius = 0;
	private float minRadius = 0;
	/**
	 * Grants one extra frame after dragging and all animations stop.
	 */
	private boolean needsRedraw = true;
	private SoundEffectPlayer soundPlayer = null;
	private float dragDistance = 0;
	private float dragDistanceAtRelease = 0;
	private BigColorParticleLayer glowLayer = null;
	private SmallColorParticleLayer shardLayer = null;
	private SmallParticleLayer sparkLayer = null;
	private ShaderProgram backgroundProgram = null;
	private ShaderProgram pointProgram = null;
	private ShaderProgram quadProgram = null;
	private ShaderProgram sparkProgram = null;
	private ShaderProgram solidProgram = null;
	private ShaderProgram transparentProgram = null;
	private TintedQuadSet iconLayer = null;
	private int effectState;
	private long effectStartTime;
	private ValueAnimation unlockAnimation = null;
	private AnimationListener unlockCallback = null;
	/**
	 * False from the third effect frame until the listener's callback finishes; while false,
	 * onDrawFrame forces the radius to 0.
	 */
	private boolean unlockReady = false;
	/**
	 * True from touch-down until advanceEffect has counted three frames; it also stops the fade's
	 * end from resetting layers while a newer drag is running.
	 */
	private boolean effectRunning = false;
	private int effectFrameCount = 0;
	private boolean iconPending = false;
	private Bitmap iconBitmap = null;
	private TintedQuadSet iconOverlay = null;
	private EffectListener listener;

	public SodaParticleRenderer(Context context, float minRadius, float unlockDistance) {
		super(context);
		this.context = context;
		this.minRadius = minRadius;
		this.unlockDistance = unlockDistance;
		// The theme receives both radii before createLayers builds the layers.
		ParticleTheme.setTouchRadius(minRadius);
		ParticleTheme.setClipRadius(unlockDistance);
		createLayers(context);
		createCallbacks();
		soundPlayer = new SoundEffectPlayer(context);
		Log.d("quilt lockscreen SodaParticleRenderer", "SodaParticleRenderer created");
	}

	private void applyIntensity(float intensity) {
		particleField.setIntensity(intensity);
		shardLayer.setIntensity(intensity);
		glowLayer.setIntensity(intensity);
		sparkLayer.setIntensity(intensity);
	}

	private void beginDrag(float x, float y) {
		// Restarts advanceEffect's three-frame count for this gesture.
		effectRunning = true;
		iconLayer.hide();
		iconOverlay.hide();
		soundPlayer.playSound(0);
		setEffectState(EFFECT_UPDATE);
		// Cancel every animation so a release, unlock or fade left from the previous gesture
		// cannot keep writing radius, scale or intensity.
		int len = animations.size();
		for (int i = 0; i < len; i++) {
			ValueAnimation animation = animations.get(i);
			if (animation != null) {
				animation.cancel();
			}
		}
		effectProgress = 1;
		// The radius restarts at minRadius, the same value updateDrag gives for zero distance.
		dragDistance = minRadius;
		scale = 1;
		// Without an icon the effect centers on the finger; with one it centers on the icon, whose
		// quads are scaled and shown. With minRadius 100 the icon scale here is 1 + 0.1 × 100 =
		// 11.
		if (!iconSet) {
			dragStartX = x;
			dragStartY = y;
		} else {
			dragStartX = iconX;
			dragStartY = iconY;
			applyIconScale(0.1f);
			iconLayer.show();
			iconOverlay.show();
		}
		setLayerState(DragEffect.State.NONE);
		applyIntensity(effectProgress);
		applyDragDistance(dragDistance);
		applyLayerOffset(dragStartX, dragStartY);
		backgroundLayer.setColor(scale, scale, 1);
		backgroundLayer.setAlpha(1);
		needsRedraw = true;
		// show() reveals only the background and particle layers; the icon quads were shown above.
		show();
		resumeRendering();
	}

	private void setEffectState(int state) {
		this.effectState = state;
	}

	private void createLayers(Context context) {
		backgroundLayer = new SodaTouchEffect(context, true, false, RenderTypes.Blend.TRANPARENT);
		particleField = new SodaSmallParticles(context);
		shardLayer = new SmallColorParticleLayer(context);
		glowLayer = new BigColorParticleLayer(context);
		sparkLayer = new SmallParticleLayer(context);
		iconLayer = new TintedQuadSet(context, true, false, RenderTypes.Blend.TRANPARENT);
		iconOverlay = new TintedQuadSet(context, true, false, RenderTypes.Blend.TRANPARENT);
	}

	private void applyDragDistance(float radius) {
		particleField.setRadius(radius);
		shardLayer.setRadius(radius);
		glowLayer.setRadius(radius);
		sparkLayer.setRadius(radius);
		backgroundLayer.setRadius(radius);
	}

	private void updateDrag(float x, float y) {
		float touchDistance = (float) Math.hypot(x - dragStartX, y - dragStartY);
		// Maps finger distance onto a radius starting at minRadius: with minRadius 100 and
		// unlockDistance 400, a 200 px drag gives 0.75 × 200 + 100 = 250, and a 400 px drag gives
		// exactly 400.
		dragDistance = ((unlockDistance - minRadius) / unlockDistance) * touchDistance + minRadius;
		applyDragDistance(dragDistance);
		applyIconScale(0.1f);
		// maxRadius is the screen diagonal, so the scale runs from 1 at zero distance to 1.5 at a
		// full-diagonal drag; with a diagonal of 2000 and a 400 px drag it is 1.1.
		scale = ((touchDistance / maxRadius) * 0.5f) + 1;
		backgroundLayer.setColor(scale, scale, 1);
	}

	private void resizeLayers(int w, int h) {
		// The background plane covers the whole w × h surface, while the icon quads stay a fixed
		// 64 × 64 and are sized later by applyIconScale.
		backgroundLayer.createMesh(RenderTypes.Shape.PLANE, 0, 0, w, h, -1);
		particleField.setSize(w, h);
		shardLayer.setSize(w, h);
		glowLayer.setSize(w, h);
		sparkLayer.setSize(w, h);
		iconLayer.createMesh(RenderTypes.Shape.PLANE, 0, 0, 64f, 64f, -1);
		iconLayer.setDepthLevel(RenderTypes.DepthLevel.LOW_LEVEL_DEPTH);
		iconOverlay.createMesh(RenderTypes.Shape.PLANE, 0, 0, 64f, 64f, -1);
	}

	private void setLayerState(DragEffect.State state) {
		particleField.dispatchEvent(state);
		shardLayer.dispatchEvent(state);
		glowLayer.dispatchEvent(state);
		sparkLayer.dispatchEvent(state);
	}

	/**
	 * The icon's scale grows with the current radius. With c 0.1 and dragDistance 200, the scale is
	 * 1 + 20 = 21.
	 */
	private void applyIconScale(float c) {
		float m = 1 + (c * dragDistance);
		iconLayer.setScale(m, m, 1);
	}

	private void applyLayerOffset(float x, float y) {
		particleField.setPosition(x, y);
		shardLayer.setPosition(x, y);
		glowLayer.setPosition(x, y);
		sparkLayer.setPosition(x, y);
		backgroundLayer.setDownPos(x, y);
	}

	private void setProjection(int w, int h) {
		backgroundLayer.setProjection(RenderTypes.Projection.ORTHO, w, h);
		particleField.setProjection(RenderTypes.Projection.ORTHO, w, h);
		shardLayer.setProjection(RenderTypes.Projection.ORTHO, w, h);
		glowLayer.setProjection(RenderTypes.Projection.ORTHO, w, h);
		sparkLayer.setProjection(RenderTypes.Projection.ORTHO, w, h);
		iconLayer.setProjection(RenderTypes.Projection.ORTHO, w, h);
		iconOverlay.setProjection(RenderTypes.Projection.ORTHO, w, h);
	}

	private void onRelease(float x, float y) {
		// Cleared first so a later drag without a new setIcon centers on the finger.
		iconSet = false;
		// Uses the raw finger distance, not updateDrag's mapped radius, and lifts short taps to
		// minRadius. With minRadius 100 and unlockDistance 400, releasing 450 px away unlocks, and
		// releasing 60 px away cancels from radius 100.
		dragDistance = (float) Math.hypot(x - dragStartX, y - dragStartY);
		if (minRadius > dragDistance) {
			dragDistance = minRadius;
		}
		if (dragDistance > unlockDistance) {
			Log.d("quilt lockscreen SodaParticleRenderer", "up() : UNLOCK, drag distance = " + dragDistance);
			unlock();
		} else {
			Log.d("quilt lockscreen SodaParticleRenderer", "up() : CANCEL, drag distance = " + dragDistance);
			cancelEffect();
		}
	}

	private void applyScaleProgress(float m1, float m2, float c) {
		scale = lerp(m1, m2, c);
		backgroundLayer.setColor(scale, scale, 1);
	}

	private void applyDragProgress(float d1, float d2, float c) {
		dragDistance = lerp(d1, d2, c);
		applyDragDistance(dragDistance);
	}

	private float lerp(float start, float end, float c) {
		// lerp(200, 0, 0.25) = (0 − 200) × 0.25 + 200 = 150.
		return (end - start) * c + start;
	}

	private void advanceEffect() {
		if (effectRunning) {
			effectFrameCount++;
			// After three frames of an effect, the listener receives a callback whose onFinish
			// sets unlockReady; until then onDrawFrame keeps the radius at 0. setListener must
			// have been called by this point.
			if (effectFrameCount >= 3) {
				unlockReady = false;
				listener.addEffectCallback(new LockDragLayerEffect.EffectCallback() {
					@Override
					public void onFinish() {
						unlockReady = true;
					}

				});
				effectFrameCount = 0;
				effectRunning = false;
			}
		}
	}

	private void cancelEffect() {
		setLayerState(DragEffect.State.CANCEL);
		// The particle layers pause, then the release animation shrinks the radius to 0 and the
		// fade lowers intensity.
		particleField.pauseAll();
		shardLayer.pauseAll();
		glowLayer.pauseAll();
		sparkLayer.pauseAll();
		startReleaseAnimation();
	}

	private void uploadBackground() {
		if (backgroundPending) {
			// The flag is consumed before the upload, so each bitmap given to setLockScreenImage
			// is uploaded once, inside the frame loop.
			backgroundPending = false;
			backgroundLayer.replaceTexture(lockScreenImage, false, false);
		}
	}

	private void uploadIcon() {
		if (iconPending) {
			iconPending = false;
			iconOverlay.replaceTexture(iconBitmap, false, false);
		}
	}

	private void createCallbacks() {
		// Unlock: the radius grows from its release value to the screen diagonal and the scale to
		// 1.5, with the icon scale at 1 + 0.25 × radius; at the end every layer hides.
		unlockCallback = new AnimationListener() {

			@Override
			public void onEnd() {
				hide();
				setLayerState(DragEffect.State.UNLOCK);
			}

			@Override
			public void onUpdate(AnimationFrame i) {
				float c = i.value;
				applyDragProgress(dragDistanceAtRelease, maxRadius, c);
				applyScaleProgress(scaleAtRelease, 1.5f, c);
				applyIconScale(0.25f);
			}

		};
		unlockAnimation = new ValueAnimation(unlockCallback);
		animations.add(unlockAnimation);
		// Release: the radius shrinks to 0 and the scale returns to 1, while the fade animation
		// handles what follows.
		dragCallback = new AnimationListener() {

			@Override
			public void onEnd() {
			}

			@Override
			public void onUpdate(AnimationFrame i) {
				float c = i.value;
				applyDragProgress(dragDistanceAtRelease, 0, c);
				applyScaleProgress(scaleAtRelease, 1, c);
			}

		};
		releaseAnimation = new ValueAnimation(dragCallback);
		animations.add(releaseAnimation);
		fadeCallback = new AnimationListener() {

			@Override
			public void onEnd() {
				setLayerState(DragEffect.State.CANCEL);
				setLayerState(DragEffect.State.FADEOUT);
				// Only when no newer drag has started does the listener get a callback. Its
				// onFinish rechecks effectRunning, then hides the particle and icon layers and
				// starts the 350 ms background fade in updateEffect.
				if (effectRunning == false) {
					listener.removeEffectCallback(new LockDragLayerEffect.EffectCallback() {
						@Override
						public void onFinish() {
							if (effectRunning == false) {
								LogUtil.i("VectorRenderer", "onFinishDrawing, hideAll");
								resetLayers();
								setEffectState(EFFECT_FADEOUT);
								effectStartTime = System.currentTimeMillis();
								requestFrame();
							}
						}
					});
				}
			}

			@Override
			public void onUpdate(AnimationFrame i) {
				effectProgress = i.value;
				applyIntensity(effectProgress);
			}

		};
		fadeAnimation = new ValueAnimation(fadeCallback);
		animations.add(fadeAnimation);
	}

	private void loadShaders() {
		pointProgram = new ShaderProgram(context);
		pointProgram.load(R.raw.sodaparticle_point_vs, R.raw.sodaparticle_point_fs);
		backgroundProgram = new ShaderProgram(context);
		backgroundProgram.load(R.raw.sodaparticle_bg_vs, R.raw.sodaparticle_bg_fs);
		solidProgram = new ShaderProgram(context);
		solidProgram.load(R.raw.overlay_vs, R.raw.solid_fs);
		quadProgram = new ShaderProgram(context);
		quadProgram.load(R.raw.sodaparticle_quad_vs, R.raw.sodaparticle_quad_fs);
		sparkProgram = new ShaderProgram(context);
		// Loads the same sources as pointProgram, but into a separate program object.
		sparkProgram.load(R.raw.sodaparticle_point_vs, R.raw.sodaparticle_point_fs);
		transparentProgram = new ShaderProgram(context);
		transparentProgram.load(R.raw.overlay_vs, R.raw.particle_transparent_fs);
	}

	/**
	 * beginDrag sets EFFECT_UPDATE, the end of the fade EFFECT_FADEOUT.
	 */
	private final int EFFECT_UPDATE = 0;
	private final int EFFECT_FADEOUT = 1;

	private void startReleaseAnimation() {
		// Snapshots the radius and scale because the animation callbacks overwrite dragDistance
		// and scale on every update; interpolating from the live values would compound.
		dragDistanceAtRelease = dragDistance;
		scaleAtRelease = scale;
		releaseAnimation.setTiming(0L, 300L);
		releaseAnimation.start(0f, 1f);
		fadeAnimation.setTiming(800L, 1200L);
		// The fade runs from the current intensity down to 0, and its onEnd starts the layer-reset
		// path in fadeCallback.
		fadeAnimation.start(effectProgress, 0f);
	}

	private void startUnlockAnimation() {
		dragDistanceAtRelease = dragDistance;
		scaleAtRelease = scale;
		unlockAnimation.setTiming(0L, 500L);
		unlockAnimation.start(0f, 1f);
	}

	private void createTextures() {
		Bitmap bgBitmap = BitmapUtil.createFilled(16, 16, Bitmap.Config.ARGB_8888, 0);
		// Color.argb takes alpha first, so tintColor index 3 is alpha and indices 0 to 2 are red,
		// green and blue; a fill value of 0 is fully transparent.
		Bitmap shortcutBGBitmap = BitmapUtil.createFilled(16, 16, Bitmap.Config.ARGB_8888, Color.argb(ParticleTheme.tintColor[3], ParticleTheme.tintColor[0], ParticleTheme.tintColor[1], ParticleTheme.tintColor[2]));
		if (bgBitmap == null) {
			Log.e("quilt SodaParticleRenderer", "onSurfaceCreated() bgBitmap is null");
		} else {
			backgroundLayer.loadTexture(bgBitmap, true, true);
		}
		if (shortcutBGBitmap == null) {
			Log.e("quilt SodaParticleRenderer", "onSurfaceCreated() shortcutBGBitmap is null");
		} else {
			iconLayer.loadTexture(shortcutBGBitmap, true, true);
		}
		Bitmap transparentBitmap = BitmapUtil.createFilled(16, 16, Bitmap.Config.ARGB_8888, 0);
		if (transparentBitmap != null) {
			iconOverlay.loadTexture(transparentBitmap, true, true);
		}
	}

	private void setBlendFunc() {
		// GL_ONE with GL_ONE_MINUS_SRC_ALPHA for both color and alpha is premultiplied-alpha
		// blending.
		particleField.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, false);
		shardLayer.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, false);
		glowLayer.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, false);
		sparkLayer.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, false);
	}

	private void assignShaders() {
		backgroundLayer.setProgram(backgroundProgram);
		particleField.setProgram(pointProgram);
		shardLayer.setProgram(quadProgram);
		// The shard and glow layers share one quad program.
		glowLayer.setProgram(quadProgram);
		sparkLayer.setProgram(sparkProgram);
		iconLayer.setProgram(solidProgram);
		iconOverlay.setProgram(transparentProgram);
	}

	private void unlock() {
		setLayerState(DragEffect.State.UNLOCK);
		soundPlayer.playSound(1);
		particleField.initAll();
		shardLayer.initAll();
		glowLayer.initAll();
		sparkLayer.initAll();
		startUnlockAnimation();
	}

	private void updateEffect() {
		long t = System.currentTimeMillis();
		switch (effectState) {
			case EFFECT_FADEOUT:
				// Elapsed milliseconds over 350: 175 ms after the fade started gives c = 0.5 and
				// alpha 0.5. Past 350 ms the state returns to EFFECT_UPDATE and all layers hide.
				float c = (t - effectStartTime) / 350.0f;
				if (c <= 1) {
					backgroundLayer.setAlpha(1.0f - c);
				} else {
					setEffectState(EFFECT_UPDATE);
					hide();
				}
				// A frame is requested on each fade frame, since no ValueAnimation is running to
				// keep onDrawFrame going.
				requestFrame();
				break;
			case EFFECT_UPDATE:
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		soundPlayer.release();
	}

	@Override
	public void onSurfaceChanged(int w, int h) {
		GLES20.glViewport(0, 0, w, h);
		setProjection(w, h);
		resizeLayers(w, h);
		soundPlayer.prepare();
		applyIntensity(1);
		resetLayers();
		// The diagonal is the largest touch distance on screen: 1080 × 1920 gives about 2203.
		maxRadius = (float) Math.hypot(w, h);
	}

	public void setIcon(final Bitmap bmp, final float x, final float y) {
		// Calls before the surface is ready are dropped without a log, and a null bitmap only
		// logs. The bitmap is uploaded by uploadIcon in the next frame, and the position anchors
		// the next drag.
		if (isSurfaceReady()) {
			if (bmp == null) {
				Log.e("quilt SodaParticleRenderer", "setIcon() Bitmap is null");
			} else {
				iconX = x;
				iconY = y;
				iconOverlay.setOffset(iconX, iconY);
				iconLayer.setOffset(iconX, iconY);
				iconBitmap = bmp;
				iconPending = true;
				iconSet = true;
			}
		}
	}

	/**
	 * @param listener the listener to set
	 */
	public void setListener(EffectListener listener) {
		this.listener = listener;
	}

	@Override
	public void initRenderer() {
		// Returns to idle: no icon anchor, zero radius, icon quads at the origin and particle
		// layers hidden.
		iconSet = false;
		needsRedraw = true;
		dragDistance = 0;
		iconLayer.setOffset(0, 0);
		iconOverlay.setOffset(0, 0);
		backgroundLayer.setRadius(0);
		setLayerState(DragEffect.State.NONE);
		particleField.hide();
		shardLayer.hide();
		glowLayer.hide();
		sparkLayer.hide();
		Log.d("quilt lockscreen SodaParticleRenderer", "initRenderer()");
	}

	@Override
	public void onSurfaceCreated(EGLConfig conf) {
		// Depth test uses LEQUAL with back-face culling. assignShaders hands out the program
		// fields, so loadShaders must run before it.
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		loadShaders();
		assignShaders();
		createTextures();
		setBlendFunc();
		resetLayers();
	}

	@Override
	public boolean onTouchDown(float x, float y, float id) {
		// dragging is set immediately so onDrawFrame keeps requesting frames; the drag-state
		// changes run later through queueEvent.
		dragging = true;
		queueEvent(new Runnable() {
			@Override
			public void run() {
				beginDrag(x, y);
			}

		});
		requestFrame();
		return true;
	}

	@Override
	public boolean handleHoverEvent(MotionEvent e) {
		return false;
	}

	public void setLockScreenImage(Bitmap bmp) {
		if (bmp == null) {
			Log.e("quilt SodaParticleRenderer", "setLockScreenImage() Bitmap is null");
		} else {
			// Stored for uploadBackground to upload in the next frame.
			lockScreenImage = bmp;
			backgroundPending = true;
			hasImage = true;
			setImage(bmp);
		}
	}

	@Override
	public boolean onTouchMove(float x, float y, float id) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				updateDrag(x, y);
			}
		});
		requestFrame();
		return true;
	}

	@Override
	public void hide() {
		super.hide();
		if (backgroundLayer != null) {
			backgroundLayer.hide();
		}
		if (particleField != null) {
			particleField.hide();
		}
		if (shardLayer != null) {
			shardLayer.hide();
		}
		if (glowLayer != null) {
			glowLayer.hide();
		}
		if (sparkLayer != null) {
			sparkLayer.hide();
		}
		if (iconLayer != null) {
			iconLayer.hide();
		}
		if (iconOverlay != null) {
			iconOverlay.hide();
		}
	}

	@Override
	public void onTouchUp(final float x, final float y, float id) {
		// Clearing dragging lets onDrawFrame stop requesting frames once the animations end.
		dragging = false;
		queueEvent(new Runnable() {
			@Override
			public void run() {
				onRelease(x, y);
			}
		});
		requestFrame();
	}

	@Override
	public void onDrawFrame() {
		// Each frame first advances the listener handshake, uploads pending bitmaps and advances
		// the fade, then counts running animations for the frame-request decision at the end.
		advanceEffect();
		uploadBackground();
		uploadIcon();
		updateEffect();
		int len = animations.size();
		int runningAnimations = 0;
		for (int i = 0; i < len; i++) {
			ValueAnimation animation = animations.get(i);
			if (animation != null && animation.isRunning()) {
				runningAnimations++;
			}
		}
		GLES20.glClear((GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT));
		// While the handshake is pending, the shared radius is forced to 0 on every frame.
		if (effectRunning || !unlockReady) {
			applyDragDistance(0);
		}
		// All particle layers update before anything draws. The draw order is icon layer,
		// background, icon overlay, then the four particle layers.
		shardLayer.updateAll(frameTime);
		glowLayer.updateAll(frameTime);
		sparkLayer.updateAll(frameTime);
		particleField.updateAll(frameTime);
		iconLayer.render();
		backgroundLayer.render();
		iconOverlay.render();
		particleField.draw();
		shardLayer.draw();
		glowLayer.draw();
		sparkLayer.draw();
		// Keeps the frame loop going during a drag or animation; afterwards needsRedraw allows
		// exactly one more frame and is then cleared.
		if (dragging || runningAnimations > 0) {
			requestFrame();
		} else if (needsRedraw) {
			needsRedraw = false;
			requestFrame();
		}
	}

	public boolean isInteractive() {
		return isSurfaceReady();
	}

	public void onIdle() {
	}

	@Override
	public void show() {
		// The icon quads are not included here; beginDrag shows them itself when an icon is set.
		super.show();
		if (backgroundLayer != null) {
			backgroundLayer.show();
		}
		if (particleField != null) {
			particleField.show();
		}
		if (shardLayer != null) {
            shardLayer.show();
        }
		if (glowLayer != null) {
            glowLayer.show();
        }
		if (sparkLayer != null) {
            sparkLayer.show();
        }
	}

	public void resetLayers() {
		// Hides the particle and icon layers but leaves the background visible, which updateEffect
		// then fades out.
		if (particleField != null) {
			particleField.hide();
		}
		if (shardLayer != null) {
			shardLayer.hide();
		}
		if (glowLayer != null) {
			glowLayer.hide();
		}
		if (sparkLayer != null) {
			sparkLayer.hide();
		}
		if (iconLayer != null) {iconLayer.hide();}
		if (iconOverlay != null) {iconOverlay.hide();}
	}

	/**
	 * Receives effect callbacks: one added after three effect frames, and one passed to remove
	 * after the cancel fade ends; each callback's onFinish continues the renderer's sequence.
	 */
	public interface EffectListener {
		void addEffectCallback(LockDragLayerEffect.EffectCallback e);
		void removeEffectCallback(LockDragLayerEffect.EffectCallback e);

	}

}
