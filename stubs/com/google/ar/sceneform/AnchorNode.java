// Stand-in for Sceneform (a 3D renderer no registry serves): only the members this project calls.
// Nothing is rendered.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;

public class AnchorNode extends Node {

    /**
     * Ignores the anchor, unlike Sceneform.
     */
    public AnchorNode(Anchor anchor) {
    }
}
