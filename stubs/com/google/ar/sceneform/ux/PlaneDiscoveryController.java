// Stand-in for Sceneform (a 3D renderer no registry serves): only the members this project calls.
// It keeps what it is given; nothing is rendered.
package com.google.ar.sceneform.ux;

public class PlaneDiscoveryController {

    public void hide() {
        // nothing is drawn, so there is no plane-discovery hint to hide
    }
}
