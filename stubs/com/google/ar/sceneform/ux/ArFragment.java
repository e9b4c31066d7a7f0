// Stand-in for Sceneform (a 3D renderer no registry serves): only the members this project calls.
// It keeps what it is given; nothing is rendered.
// Its view is the scene view, with no camera behind it.
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ar.sceneform.ArSceneView;

public class ArFragment extends BaseArFragment {

    private ArSceneView arSceneView;
    /**
     * Stored but never called; Sceneform calls it when a tap hits a plane.
     */
    private OnTapArPlaneListener onTapArPlaneListener;
    private final TransformationSystem transformationSystem = new TransformationSystem();
    private final PlaneDiscoveryController planeDiscoveryController = new PlaneDiscoveryController();

    public ArFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        arSceneView = new ArSceneView(inflater.getContext());
        return arSceneView;
    }

    public ArSceneView getArSceneView() {
        return arSceneView;
    }

    public void setOnTapArPlaneListener(OnTapArPlaneListener listener) {
        onTapArPlaneListener = listener;
    }

    public OnTapArPlaneListener getOnTapArPlaneListener() {
        return onTapArPlaneListener;
    }

    public TransformationSystem getTransformationSystem() {
        return transformationSystem;
    }

    public PlaneDiscoveryController getPlaneDiscoveryController() {
        return planeDiscoveryController;
    }
}
