// Stand-in for ARCore (an AR device service no registry serves): only the members this project
// calls. It keeps what it is given; no camera, no tracking. Without a camera a frame has nothing tracked and hits nothing.
package com.google.ar.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Frame {

    public <T> Collection<T> getUpdatedTrackables(Class<T> type) {
        return new ArrayList<>();
    }

    public Collection<Anchor> getUpdatedAnchors() {
        return new ArrayList<>();
    }

    public List<HitResult> hitTest(float x, float y) {
        return new ArrayList<>();
    }
}
