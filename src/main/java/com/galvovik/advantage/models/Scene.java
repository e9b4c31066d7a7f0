/*
 * Builds an AR scene description from a JSON string by reflection: each public instance field
 * carries a Label whose name is the JSON key to read, and string, float and boolean fields are
 * assigned from it. Getters then expose the values, turning the model type text into a Sceneform
 * source type, the model address into a Uri and the initial scale into a uniform vector.
 * Construction never throws, since any failure only logs an error and leaves the remaining fields
 * at Java defaults, so isValid should be checked before the scene is used.
 */
package com.galvovik.advantage.models;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.galvovik.advantage.annotations.Label;
import com.galvovik.advantage.util.Log;
import com.google.ar.sceneform.assets.RenderableSource;
import com.google.ar.sceneform.math.Vector3;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

public class Scene implements Serializable {
    public static String EXTRA_KEY = "com.galvovik.advantage.scene";

    @Label(name = "model_url")
    public String modelUrl;

    @Label(name = "model_type")
    public String sourceType;

    @Label(name = "logo_url")
    public String logoUrl;

    @Label(name = "onboarding_image_url")
    public String onboardingImageUrl;

    @Label(name = "auto")
    public boolean auto;

    @Label(name = "single_entry")
    public boolean singleEntry;

    @Label(name = "landing_page")
    public String landingPageLink;

    @Label(name = "min_scale")
    public float minScale;

    @Label(name = "max_scale")
    public float maxScale;

    @Label(name = "initial_scale")
    public float initialScale;

    @Label(name = "share_enabled")
    public boolean shareEnabled;

    @Label(name = "on_open")
    public String onStartTracking;
    @Nullable
    public String getOnStartTracking() { return onStartTracking; }

    @Label(name = "on_insert_first_model")
    public String onInsertFirstNodeTracking;
    @Nullable
    public String getOnInsertFirstNodeTracking() { return onInsertFirstNodeTracking; }

    @Label(name = "on_landing_page_click")
    public String onLandingPageOpenTracking;
    @Nullable
    public String getOnLandingPageOpenTracking() { return onLandingPageOpenTracking; }

    @Label(name = "on_share_click")
    public String onShareClickTracking;
    @Nullable
    public String getOnShareClickTracking() { return onShareClickTracking; }

    @Label(name = "on_permission_granted")
    public String onPermissionGrantedTracking;
    @Nullable
    public String getOnPermissionGrantedTracking() { return onPermissionGrantedTracking; }

    @Label(name = "on_permission_denied")
    public String onPermissionDeniedTracking;
    @Nullable
    public String getOnPermissionDeniedTracking() { return onPermissionDeniedTracking; }

    public Scene(String scene) {
        try {
            JSONObject json = new JSONObject(scene);
            // Fills every plain public instance field from the JSON key given by its label
            for (Field field : getClass().getFields()) {
                // The check is an exact equality, so only fields whose modifiers are just public
                // pass; the static EXTRA_KEY is skipped, which matters because it has no Label.
                if (field.getModifiers() == Modifier.PUBLIC) {
                    Label label = field.getAnnotation(Label.class);
                    // A public field without a Label would throw here, and the outer catch would
                    // then stop the loop, leaving later fields unfilled.
                    String fieldName = label.name();
                    Class type = field.getType();
                    if (String.class.equals(type)) {
                        // A missing key gives an empty string rather than null.
                        field.set(this, json.optString(fieldName));
                    }
                    if (float.class.equals(type)) {
                        // Reading the value as text and parsing it accepts both 1.5 and "1.5" from
                        // the JSON; a missing key becomes 0, while a non-numeric value throws and
                        // ends the loop through the catch.
                        field.set(this, Float.valueOf(json.optString(fieldName, "0")));
                    }
                    if (boolean.class.equals(type)) {
                        // A missing key leaves the flag false.
                        field.set(this, json.optBoolean(fieldName, false));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AR scene: Couldn't construct the object due to invalid JSON format");
        }
    }

    /**
     * Requires a non-empty model URL and a model type of GLTF2 or GLB in any letter case; a scene
     * built from unparseable JSON fails here because modelUrl stays null.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(modelUrl) && getSourceType() != null;
    }

    /**
     * Uses the same factor on all three axes, so a JSON value of 0.5 gives (0.5, 0.5, 0.5) and a
     * missing key gives a zero vector.
     */
    public Vector3 getInitialScale() {
        return new Vector3(initialScale, initialScale, initialScale);
    }

    public float getMinScale() {
        return minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    @Nullable
    public String getLandingPageLink() {
        return landingPageLink;
    }

    @Nullable
    public String getLogoUrl() {
        return logoUrl;
    }

    @Nullable
    public String getOnboardingImageUrl() {
        return onboardingImageUrl;
    }

    public Uri getModelUrl() {
        return Uri.parse(modelUrl);
    }

    /**
     * Matches without regard to case, so "glb" and "GLB" both map to GLB; any other value,
     * including an empty or null one, yields null.
     */
    @Nullable
    public RenderableSource.SourceType getSourceType() {
        if ("GLTF2".equalsIgnoreCase(sourceType)) {
            return RenderableSource.SourceType.GLTF2;
        } else if ("GLB".equalsIgnoreCase(sourceType)) {
            return RenderableSource.SourceType.GLB;
        }
        return null;
    }

    public boolean isAuto() {
        return auto;
    }

    public boolean isSingleEntry() { return singleEntry; }

    public boolean isShareEnabled() { return shareEnabled; }
}
