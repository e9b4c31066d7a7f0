// Stand-in for Sceneform (a 3D renderer no registry serves): only the members this project calls.
// It keeps what it is given; nothing is rendered.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public class NodeParent {

    final List<Node> children = new ArrayList<>();

    public List<Node> getChildren() {
        return new ArrayList<>(children);
    }
}
