// Stand-in for Sceneform (a 3D renderer no registry serves): only the members this project calls.
// It keeps what it is given; nothing is rendered.
package com.google.ar.sceneform.ux;

public class PlaneDiscoveryController {

    private boolean hidden;

    public void hide() {
        hidden = true;
    }

    public boolean isHidden() {
        return hidden;
    }
}
