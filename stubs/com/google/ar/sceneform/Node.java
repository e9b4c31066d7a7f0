// Stand-in for Sceneform (a 3D renderer no registry serves): only the members this project calls.
// It keeps what it is given; nothing is rendered.
package com.google.ar.sceneform;

public class Node extends NodeParent {

    private NodeParent parent;

    public void setParent(NodeParent parent) {
        if (this.parent != null) {
            this.parent.children.remove(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }
}
