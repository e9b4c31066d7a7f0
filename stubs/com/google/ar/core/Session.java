// Stand-in for ARCore (an AR device service no registry serves): only the members this project
// calls. It keeps what it is given; no camera, no tracking. The session holds the anchors created on it.
package com.google.ar.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Session {

    final List<Anchor> anchors = new ArrayList<>();

    public Collection<Anchor> getAllAnchors() {
        return new ArrayList<>(anchors);
    }
}
