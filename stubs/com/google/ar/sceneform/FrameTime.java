// Stand-in for Sceneform (a 3D renderer no registry serves): only the members this project calls.
// It keeps what it is given; nothing is rendered.
package com.google.ar.sceneform;

public class FrameTime {
}
