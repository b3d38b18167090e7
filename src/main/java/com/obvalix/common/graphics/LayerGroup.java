/*
 * Groups render layers and passes each setter on to every layer in list order. createLayers runs
 * from the base constructor, before any subclass field initialisers, so it must not rely on
 * subclass fields. The intensity, radius, size and position setters cast every layer to
 * ParticleSystem, so a group holding any other layer type throws ClassCastException on those
 * calls.
 */
package com.obvalix.common.graphics;

import android.content.Context;

import com.obvalix.common.gl.ParticleSystem;
import com.obvalix.common.gl.RenderTypes;
import com.obvalix.common.gl.ShaderProgram;

import java.util.ArrayList;

/**
 * Layers built once by createLayers() and driven together.
 */
public abstract class LayerGroup {
    protected Context context;
    protected ArrayList<RenderLayer> layers = new ArrayList<RenderLayer>();

    public LayerGroup(Context context) {
        this.context = context;
        createLayers();
    }

    protected abstract void createLayers();

    public ArrayList<RenderLayer> getLayers() {
        return layers;
    }

    public void addLayer(RenderLayer layer) {
        layers.add(layer);
    }

    /**
     * Intensity reaches each particle system as its alpha.
     */
    public void setIntensity(float intensity) {
        for (RenderLayer layer : layers) {
            ((ParticleSystem) layer).setAlpha(intensity);
        }
    }

    public void setRadius(float radius) {
        for (RenderLayer layer : layers) {
            ((ParticleSystem) layer).setRadius(radius);
        }
    }

    public void setSize(int w, int h) {
        for (RenderLayer layer : layers) {
            ((ParticleSystem) layer).setSize(w, h);
        }
    }

    public void setPosition(float x, float y) {
        for (RenderLayer layer : layers) {
            ((ParticleSystem) layer).setPosition(x, y);
        }
    }

    /**
     * This and the setters below use RenderLayer methods, so they work with any layer type.
     */
    public void setProjection(RenderTypes.Projection projection, int w, int h) {
        for (RenderLayer layer : layers) {
            layer.setProjection(projection, w, h);
        }
    }

    public void setBlendFunc(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha, boolean depthTest) {
        for (RenderLayer layer : layers) {
            layer.setBlendFunc(srcRGB, dstRGB, srcAlpha, dstAlpha, depthTest);
        }
    }

    public void setProgram(ShaderProgram program) {
        for (RenderLayer layer : layers) {
            layer.setProgram(program);
        }
    }

    public void show() {
        for (RenderLayer layer : layers) {
            layer.show();
        }
    }

    public void hide() {
        for (RenderLayer layer : layers) {
            layer.hide();
        }
    }

    /**
     * Layers render in the order they were added.
     */
    public void draw() {
        for (RenderLayer layer : layers) {
            layer.render();
        }
    }
}
