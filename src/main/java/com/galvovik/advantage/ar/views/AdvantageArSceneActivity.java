package com.galvovik.advantage.ar.views;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.galvovik.advantage.R;
import com.galvovik.advantage.util.Log;
import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.assets.RenderableSource;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.ux.ArFragment;
import com.google.ar.sceneform.ux.BaseArFragment;
import com.google.ar.sceneform.ux.TransformableNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.function.Consumer;

/**
 * Shows a 3D model described by a Scene passed as an intent extra. The model is placed where the
 * user taps a plane or, in auto mode, on the first tracked plane.
 */
public class AdvantageArSceneActivity extends AppCompatActivity implements BaseArFragment.OnTapArPlaneListener,
        Scene.OnUpdateListener {

  private ModelRenderable modelRenderable;
  private com.galvovik.advantage.models.Scene advantageScene;

  //UI components
  private ArFragment arFragment;
  private ImageView logoImageView;
  private View infoButton;
  private View cameraButton;

  /**
   * Returns true if Sceneform can run on this device, false otherwise (a warning is logged).
   * <p>
   * <p>Sceneform requires ARCore, Android N on the device as well as OpenGL 3.0 capabilities.
   */
  public static boolean isArSupported(@NonNull Context context) {
    // isSupported() is true only for the supported availability states, so a device whose check is
    // still pending is reported as unsupported here.
    if (ArCoreApk.getInstance().checkAvailability(context).isSupported() == false) {
      Log.w("ArCoreApk is unsupported or not installed!");
      return false;
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      Log.w("Sceneform requires Android N or later!");
      return false;
    }

    // getGlEsVersion() gives a string such as "3.2"; parsed as 3.2 it passes, while "2.0" fails.
    String openGlVersion = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
            .getDeviceConfigurationInfo()
            .getGlEsVersion();
    if (Double.parseDouble(openGlVersion) < 3.0) {
      Log.w("Sceneform requires OpenGL ES 3.0 or later!");
      return false;
    }

    return true;
  }

  private void initViews() {
    try {
      arFragment = (ArFragment) getSupportFragmentManager().findFragmentById(R.id.advantage_ux_fragment);
      // Without the fragment no tap or update listener is registered, and the model can never be
      // placed.
      if (arFragment != null) {
        arFragment.setOnTapArPlaneListener(this);
        arFragment.getArSceneView().getScene().addOnUpdateListener(this);
      }
      logoImageView = findViewById(R.id.advantage_ar_logo_iv);
      infoButton = findViewById(R.id.advantage_ar_info_btn);
      cameraButton = findViewById(R.id.advantage_ar_camera_btn);
    } catch (Exception ex) {
      Log.e("Couldn't initialize the UI component. " + ex);
    }
  }

  /**
   * Without camera permission nothing is bound. onRequestPermissionsResult calls this again after
   * the grant.
   */
  private void bindContent() {
    if (ActivityCompat.checkSelfPermission(this,
            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      //Camera permission not granted
      return;
    }
    // Download the scene logo and bind it to the logo image viewer on the UI thread
    downloadImage(advantageScene.getLogoUrl(), bmp -> runOnUiThread(() -> logoImageView.setImageBitmap(bmp)));

    // Download the scene on-boarding image and show a dialog for it
    downloadImage(advantageScene.getOnboardingImageUrl(), this::showOnboardingDialog);

    //Show landing page info icon (i) if linkUrl is available.
    infoButton.setVisibility(TextUtils.isEmpty(advantageScene.getLandingPageLink()) ? View.GONE : View.VISIBLE);

    //Show share button if sharing is enabled
    cameraButton.setVisibility(advantageScene.isShareEnabled() ? View.VISIBLE : View.GONE);
  }

  @TargetApi(Build.VERSION_CODES.N)
  private void loadModel() {
    // An unsupported device or an invalid scene closes the activity before any download starts.
    if (isArSupported(this) == false || advantageScene.isValid() == false) {
      finish();
      return;
    }
    // The model URL doubles as the registry id, so loading the same URL again reuses the cached
    // renderable. The renderable arrives asynchronously; until then, taps and auto placement do
    // nothing.
    ModelRenderable.builder()
            .setSource(this,
                    RenderableSource.builder().setSource(
                            this,
                            advantageScene.getModelUrl(),
                            advantageScene.getSourceType()).build())
            .setRegistryId(advantageScene.getModelUrl())
            .build()
            .thenAccept(modelRenderable -> this.modelRenderable = modelRenderable)
            .exceptionally(throwable -> {
              Log.e("Unable to load Renderable." + throwable);
              return null;
            });
  }

  private void placeModel(HitResult hitResult) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      return;
    }
    try {
      if (modelRenderable == null || arFragment == null) {
        return;
      }
      // Counted before any detach, so the first-insert tracking fires only when the session had no
      // anchors.
      int anchorCount = countAnchors();
      // Creates a tracking event for the first model placement
      if (anchorCount == 0) {
        ArUtils.trackEvent(advantageScene.getOnInsertFirstNodeTracking());
      }

      //If single entry only 1 node is allowed which will trigger at that time.
      //In case, single config is ON is should allow only one model
      if (advantageScene.isSingleEntry()) {
        // In single-entry mode every existing anchor is detached first, so at most one model stays
        // in the scene.
        Session session = arFragment.getArSceneView().getSession();
        if (session != null && session.getAllAnchors() != null) {
          session.getAllAnchors().forEach(Anchor::detach);
        }
      }

      // Create the Anchor and Attach the model to the anchor
      Anchor anchor = hitResult.createAnchor();
      AnchorNode anchorNode = new AnchorNode(anchor);
      anchorNode.setParent(arFragment.getArSceneView().getScene());

      // Create the transformable model and add it to the anchor.
      TransformableNode model = new TransformableNode(arFragment.getTransformationSystem());

      if (advantageScene != null) {
        // Scales apply only when positive. The max scale is ignored unless it exceeds the min,
        // e.g. min 0.5 with max 0.3 keeps the default max.
        if (advantageScene.getMinScale() > 0) {
          model.getScaleController().setMinScale(advantageScene.getMinScale());
        }
        if (advantageScene.getMaxScale() > 0 && advantageScene.getMaxScale() > advantageScene.getMinScale()) {
          model.getScaleController().setMaxScale(advantageScene.getMaxScale());
        }
        if (advantageScene.initialScale > 0) {
          model.setLocalScale(advantageScene.getInitialScale());
        }
      }

      model.setParent(anchorNode);
      model.setRenderable(modelRenderable);
      // Selecting the node makes it the target of the transform gestures right away.
      model.select();

    } catch (Exception e) {
      Log.e("Couldn't add the 3D model to the scene. " + e);
    }
  }

  //<editor-fold desc="Helper Methods">

  private void showOnboardingDialog(Bitmap bmp) {
    // decodeStream gives null for undecodable data, and then no dialog is shown.
    if (bmp == null) {
      return;
    }
    runOnUiThread(() -> {
      try {
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bmp);
        new AlertDialog.Builder(this)
                .setView(imageView)
                .setNegativeButton(android.R.string.ok, null)
                .create().show();
      } catch (Exception e) {
        Log.e("Couldn't show the on-boarding dialog due to: " + e);
      }
    });
  }

  /**
   * Each call starts its own thread, and the receiver runs on that thread, not on the UI thread.
   * On an empty URL, before API 24, or on failure, the receiver is never called.
   */
  private void downloadImage(String src, Consumer<Bitmap> imageReceiver) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || TextUtils.isEmpty(src)) {
      return;
    }
    Thread downloader = new Thread(() -> {
      try {
        try (InputStream inputStream = new URL(src).openConnection().getInputStream()) {
          Bitmap bmp = BitmapFactory.decodeStream(inputStream);
          imageReceiver.accept(bmp);
        }
      } catch (Exception e) {
        Log.e("Couldn't download the image due to: " + e);
      }
    });
    downloader.start();
  }

  /**
   * Returns 0 when the fragment or session is missing or on any error, which callers treat as "no
   * model placed yet".
   */
  private int countAnchors() {
    try {
      if (arFragment == null) {
        return 0;
      }
      Session session = arFragment.getArSceneView().getSession();
      if (session == null) {
        return 0;
      }
      return session.getAllAnchors().size();
    } catch (Exception ex) {
      Log.e("getAvailableModelsCount: " + ex);
      return 0;
    }
  }

  //</editor-fold>

  //<editor-fold desc="Events Handlers">

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.advantage_ar_sceneform_activity);
    initViews();
    // The launch intent goes through onNewIntent, so both entry paths share the same extra check
    // and setup.
    onNewIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    try {
      if (intent == null || intent.getExtras() == null
              || !intent.getExtras().containsKey(com.galvovik.advantage.models.Scene.EXTRA_KEY)) {
        finish();
        return;
      }
      // The scene is replaced even when a model is already loaded; only the loading, binding and
      // start tracking are skipped then.
      advantageScene = (com.galvovik.advantage.models.Scene) intent.getSerializableExtra(com.galvovik.advantage.models.Scene.EXTRA_KEY);
      if (modelRenderable == null) {
        loadModel();
        bindContent();
        ArUtils.trackEvent(advantageScene.getOnStartTracking());
      } else {
        Log.w("AR view is already launched!");
      }
    } catch (Exception e) {
      Log.e("Couldn't create the AR scene due to: " + e);
    }
  }

  /**
   * Open the landing page if it is available.
   */
  public void showLandingPage(View v) {
    if (advantageScene != null && ArUtils.openLandingPage(this, advantageScene.getLandingPageLink())) {
      //track landing click
      ArUtils.trackEvent(advantageScene.getOnLandingPageOpenTracking());
    }
  }

  /**
   * Share a screenshot of the AR view
   * on picture icon (camera) click.
   */
  @TargetApi(Build.VERSION_CODES.N)
  public void takePicture(View v) {
    try {

      // A null fragment throws here and ends in the outer catch.
      ArSceneView view = arFragment.getArSceneView();

      // Create a bitmap the size of the scene view.
      final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
              Bitmap.Config.ARGB_8888);

      // Create a handler thread to offload the processing of the image.
      final HandlerThread handlerThread = new HandlerThread("PixelCopier");
      handlerThread.start();
      // Make the request to copy.
      PixelCopy.request(view, bitmap, (copyResult) -> {
        if (copyResult == PixelCopy.SUCCESS) {
          try {
            File outputDir = new File(this.getCacheDir(), "ADvantage");
            Log.i("Create ADvantage cache directory: " + outputDir.mkdirs());
            Canvas canvas = new Canvas(bitmap);
            // The logo view is drawn at the bitmap's top-left corner, on top of the copied frame.
            logoImageView.draw(canvas);
            // A fixed file name, so each share overwrites the previous image in the cache folder.
            try (FileOutputStream outputStream = new FileOutputStream(outputDir + "/" + "image" + ".jpeg")) {
              bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            }
            bitmap.recycle();

            File imageFile = new File(outputDir, "image" + ".jpeg");

            ArUtils.shareFile(this, imageFile);
          } catch (IOException e) {
            Log.e("Couldn't take picture due to: " + e);
            handlerThread.quitSafely();
            return;
          }
        } else {
          Log.e("Failed to copy pixels");
        }
        handlerThread.quitSafely();
      }, new Handler(handlerThread.getLooper()));
      // Tracked as soon as the copy is requested, before it is known whether the copy succeeds.
      ArUtils.trackEvent(advantageScene.getOnShareClickTracking());
    } catch (Exception e) {
      Log.e("Couldn't take picture from AR view due to: " + e);
    }
  }

  // On User Touch screen place the loaded model on the tapped location on the plane
  @Override
  public void onTapPlane(HitResult hitResult, Plane plane, MotionEvent motionEvent) {
    placeModel(hitResult);
  }

  // Try to add the model to the first plane automatically if possible
  @Override
  public void onUpdate(FrameTime frameTime) {
    try {
      //If scene is not loaded do nothing
      if (advantageScene == null) {
        return;
      }
      //If AUTO config is OFF, do nothing
      if (!advantageScene.isAuto()) {
        // With auto mode off the listener removes itself on the first frame and never runs again.
        arFragment.getArSceneView().getScene().removeOnUpdateListener(this);
        return;
      }
      Frame frame = arFragment.getArSceneView().getArFrame();
      if (frame == null) {
        return;
      }
      //Add the model into a tracked plane if no model is placed yet.
      for (Plane plane : frame.getUpdatedTrackables(Plane.class)) {
        if (TrackingState.TRACKING.equals(plane.getTrackingState())) {
          arFragment.getPlaneDiscoveryController().hide();
          // Call HitTest after ArCore detect the plane
          if (frame.getUpdatedAnchors().iterator().hasNext() == false) {
            //Do Hit test
            View contentView = findViewById(android.R.id.content);
            // The hit test uses the centre of the content view, e.g. (540, 960) on a 1080×1920
            // view.
            Vector3 point = new Vector3(contentView.getWidth() / 2f, contentView.getHeight() / 2f, 0f);
            List<HitResult> hits = frame.hitTest(point.x, point.y);
            for (HitResult hit : hits) {
              // The first hit places the model. Later hits in the same loop see one anchor and
              // remove the listener, which ends auto placement.
              if (countAnchors() == 0) {
                placeModel(hit);
              } else {
                arFragment.getArSceneView().getScene().removeOnUpdateListener(this);
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      Log.e("Couldn't add the first 3D model to the scene automatically due to: " + ex);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // The base handler passes the result on to the AR fragment that asked for the camera.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    try {
      // Only the first grant result is checked.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        ArUtils.trackEvent(advantageScene.getOnPermissionGrantedTracking());
        bindContent();
      } else {
        ArUtils.trackEvent(advantageScene.getOnPermissionDeniedTracking());
        finish();
      }
    } catch (Exception e) {
      Log.w("onRequestPermissionsResult: " + e);
    }
  }

  //</editor-fold>

}
