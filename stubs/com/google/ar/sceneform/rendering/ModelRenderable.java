// Stand-in for Sceneform (a 3D renderer no registry serves): only the members this project calls.
// It keeps what it is given; nothing is rendered.
// A model is "built" at once from its source; nothing is downloaded or parsed.
package com.google.ar.sceneform.rendering;

import android.content.Context;

import com.google.ar.sceneform.assets.RenderableSource;

import java.util.concurrent.CompletableFuture;

public class ModelRenderable {

    private final RenderableSource source;

    private ModelRenderable(RenderableSource source) {
        this.source = source;
    }

    public static Builder builder() {
        return new Builder();
    }

    public RenderableSource getSource() {
        return source;
    }

    public static class Builder {
        private RenderableSource source;

        public Builder setSource(Context context, RenderableSource source) {
            this.source = source;
            return this;
        }

        /**
         * Ignored, unlike Sceneform, which caches renderables by this id.
         */
        public Builder setRegistryId(Object registryId) {
            return this;
        }

        /**
         * This future never fails, unlike Sceneform's for a source that cannot load.
         */
        public CompletableFuture<ModelRenderable> build() {
            return CompletableFuture.completedFuture(new ModelRenderable(source));
        }
    }
}
