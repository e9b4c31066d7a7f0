// Stand-in for Sceneform (a 3D renderer no registry serves): only the members this project calls.
// It keeps what it is given; nothing is rendered.
package com.google.ar.sceneform.assets;

import android.content.Context;
import android.net.Uri;

public class RenderableSource {

    public enum SourceType {
        GLTF2, GLB
    }

    private final Uri uri;
    private final SourceType sourceType;

    private RenderableSource(Uri uri, SourceType sourceType) {
        this.uri = uri;
        this.sourceType = sourceType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Uri getUri() {
        return uri;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public static class Builder {
        private Uri uri;
        private SourceType sourceType;

        public Builder setSource(Context context, Uri uri, SourceType sourceType) {
            this.uri = uri;
            this.sourceType = sourceType;
            return this;
        }

        public RenderableSource build() {
            return new RenderableSource(uri, sourceType);
        }
    }
}
