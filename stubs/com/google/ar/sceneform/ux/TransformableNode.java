// Stand-in for Sceneform (a 3D renderer no registry serves): only the members this project calls.
// It keeps what it is given; nothing is rendered.
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ModelRenderable;

public class TransformableNode extends Node {

    private final ScaleController scaleController = new ScaleController();
    private Vector3 localScale = new Vector3(1f, 1f, 1f);
    private ModelRenderable renderable;

    /**
     * Ignores the system; Sceneform's node joins it for gestures.
     */
    public TransformableNode(TransformationSystem transformationSystem) {
    }

    public ScaleController getScaleController() {
        return scaleController;
    }

    public void setLocalScale(Vector3 localScale) {
        this.localScale = localScale;
    }

    public Vector3 getLocalScale() {
        return localScale;
    }

    public void setRenderable(ModelRenderable renderable) {
        this.renderable = renderable;
    }

    public ModelRenderable getRenderable() {
        return renderable;
    }

    /**
     * Always true, unlike Sceneform's, which can refuse.
     */
    public boolean select() {
        return true;
    }
}
