// Stand-in for ARCore (an AR device service no registry serves): only the members this project
// calls. It keeps what it is given; no camera, no tracking. A hit result belongs to the session that produced it.
package com.google.ar.core;

public class HitResult {

    private final Session session;

    public HitResult(Session session) {
        this.session = session;
    }

    public Anchor createAnchor() {
        // Unlike ARCore's, this anchor has no pose.
        return new Anchor(session);
    }
}
