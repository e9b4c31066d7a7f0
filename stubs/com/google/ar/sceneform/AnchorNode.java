// Stand-in for Sceneform (a 3D renderer no registry serves): only the members this project calls.
// It keeps what it is given; nothing is rendered.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;

public class AnchorNode extends Node {

    private final Anchor anchor;

    public AnchorNode(Anchor anchor) {
        this.anchor = anchor;
    }

    public Anchor getAnchor() {
        return anchor;
    }
}
