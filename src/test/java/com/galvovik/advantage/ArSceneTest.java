package com.galvovik.advantage;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.galvovik.advantage.ar.views.AdvantageArSceneActivity;
import com.galvovik.advantage.models.Scene;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.assets.RenderableSource;
import com.google.ar.sceneform.ux.ArFragment;
import com.google.ar.sceneform.ux.TransformableNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ArSceneTest {

    /**
     * JSON values are spliced in unescaped. The model lives at /duck.glb, scales are min 0.5, max
     * 2 and initial 0.8, and the trackers are /open, /first, /landing and /denied. type is the
     * caller's text: "GLB", "glb" or "obj".
     */
    private static String scene(AdRig rig, String type) {
        return "{\"model_url\":\"" + rig.adServer.url("/duck.glb") + "\",\"model_type\":\"" + type + "\","
                + "\"min_scale\":0.5,\"max_scale\":2,\"initial_scale\":0.8,\"landing_page\":\"https://example.com/shop\","
                + "\"on_open\":\"" + rig.adServer.url("/open") + "\",\"on_insert_first_model\":\"" + rig.adServer.url("/first")
                + "\",\"on_landing_page_click\":\"" + rig.adServer.url("/landing")
                + "\",\"on_permission_denied\":\"" + rig.adServer.url("/denied") + "\"}";
    }

    /**
     * A blank ARGB bitmap compressed to PNG; only its pixel size matters, since the logo test
     * waits for a width of 40.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The AR screen on a GL ES 3.0 device, with or without the CAMERA grant. */
    private static AdvantageArSceneActivity start(String scene, boolean camera) {
        // The grant comes before the activity is built, so it is already in place when the
        // activity starts.
        if (camera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        }
        // The Scene is constructed from the JSON and travels as a serializable extra under
        // Scene.EXTRA_KEY.
        ActivityController<AdvantageArSceneActivity> controller = Robolectric.buildActivity(
                AdvantageArSceneActivity.class, new Intent().putExtra(Scene.EXTRA_KEY, new Scene(scene)));
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 is 3.0. It is
        // set on the ActivityManager shadow before setup() runs onCreate.
        gl.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        return controller.setup().get();
    }

    @Test
    public void creativeStartArViewStartsTheArScreenWithItsScene() throws Exception {
        AdRig rig = new AdRig();
        // The same page as AdRig.PLUGIN_PAGE, shown behind the licence so the web view has its
        // client.
        rig.showBehindLicence("<html><head></head><body><script>var ad = new Advantage();</script></body></html>");
        WebView webView = rig.ad.getAdWebView();

        // true means the client consumed the URL itself; the scene JSON travels URL-encoded as the
        // scene query value.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "advantage://startARView?scene=" + URLEncoder.encode(scene(rig, "GLB"), "UTF-8")));
        // Read from rig.activity's shadow, because the Intent is started on the ad's activity.
        Intent started = shadowOf(rig.activity).getNextStartedActivity();
        assertEquals(AdvantageArSceneActivity.class.getName(), started.getComponent().getClassName());
        // Compares only modelUrl to show the scene passed through intact.
        assertEquals(rig.adServer.url("/duck.glb"), ((Scene) started.getSerializableExtra(Scene.EXTRA_KEY)).modelUrl);
    }

    @Test
    public void withCameraATapPlacesTheSceneModelAndTheButtonsFollowTheScene() throws Exception {
        AdRig rig = new AdRig();
        // Lowercase "glb" here and "GLB" above are both accepted, and the source type is
        // RenderableSource GLB either way.
        AdvantageArSceneActivity ar = start(scene(rig, "glb"), true);
        ArFragment fragment = (ArFragment) ar.getSupportFragmentManager().findFragmentById(R.id.advantage_ux_fragment);
        // Calls the tap listener directly with a HitResult from the fragment's session and a
        // TRACKING plane; no MotionEvent is given.
        fragment.getOnTapArPlaneListener().onTapPlane(new HitResult(fragment.getArSceneView().getSession()),
                new Plane(TrackingState.TRACKING), null);

        // Assumes the anchor is the scene's first child and the model is the anchor's first child.
        AnchorNode anchorNode = (AnchorNode) fragment.getArSceneView().getScene().getChildren().get(0);
        TransformableNode model = (TransformableNode) anchorNode.getChildren().get(0);
        assertEquals(Uri.parse(rig.adServer.url("/duck.glb")), model.getRenderable().getSource().getUri());
        assertEquals(RenderableSource.SourceType.GLB, model.getRenderable().getSource().getSourceType());
        // A delta of 0 demands the exact floats from the JSON: 0.5, 2 and 0.8, the last as the
        // model's local x scale.
        assertEquals(0.5f, model.getScaleController().getMinScale(), 0f);
        assertEquals(2f, model.getScaleController().getMaxScale(), 0f);
        assertEquals(0.8f, model.getLocalScale().x, 0f);
        // The trackers are requested in the background, so the test waits rather than asserting at
        // once.
        rig.await(() -> rig.adServer.getRequests().containsAll(Arrays.asList("/open", "/first")));

        // After placement, the camera button is GONE and the info button is VISIBLE.
        assertEquals(View.GONE, ar.findViewById(R.id.advantage_ar_camera_btn).getVisibility());
        View info = ar.findViewById(R.id.advantage_ar_info_btn);
        assertEquals(View.VISIBLE, info.getVisibility());
        // The info click starts an Intent whose data is the scene's landing_page, and it also
        // requests the /landing tracker.
        info.performClick();
        assertEquals(Uri.parse("https://example.com/shop"), shadowOf(ar).getNextStartedActivity().getData());
        rig.await(() -> rig.adServer.getRequests().contains("/landing"));
    }

    @Test
    public void theScreenFinishesWhenCameraIsRefusedOrTheModelTypeIsUnknown() throws Exception {
        AdRig rig = new AdRig();
        // Without the grant the screen stays open, waiting for the permission answer.
        AdvantageArSceneActivity ar = start(scene(rig, "glb"), false);
        assertFalse(ar.isFinishing());
        // A denied answer, given with request code 1, finishes the screen and requests /denied.
        ar.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ar.isFinishing());
        rig.await(() -> rig.adServer.getRequests().contains("/denied"));

        // "obj" finishes at once even with the camera granted, so the model type is checked
        // independently of the permission.
        assertTrue(start(scene(rig, "obj"), true).isFinishing());
    }

    @Test
    public void theSceneLogoAppearsOnceCameraIsGranted() throws Exception {
        AdRig rig = new AdRig();
        rig.adServer.put("/logo.png", png(40, 20));
        // A minimal scene with only the model, its type and a logo served as a 40 by 20 PNG.
        AdvantageArSceneActivity ar = start("{\"model_url\":\"" + rig.adServer.url("/duck.glb")
                + "\",\"model_type\":\"glb\",\"logo_url\":\"" + rig.adServer.url("/logo.png") + "\"}", false);
        View logo = ar.findViewById(R.id.advantage_ar_logo_iv);
        // Lets the first layout settle before the grant, so the width checked later reflects what
        // the grant changed.
        rig.await(() -> !logo.isLayoutRequested());

        // The shadow grant makes later permission checks pass, and onRequestPermissionsResult
        // delivers the answer; both are needed. The logo then reaches 40 px wide, matching the
        // PNG's width.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        ar.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        rig.await(() -> logo.getWidth() == 40);
    }
}
