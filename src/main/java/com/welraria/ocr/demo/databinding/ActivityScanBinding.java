/*
 * Binds the views of the activity_scan layout, including a CameraX PreviewView, to typed fields.
 * inflate builds the tree and defers to bind, which looks up each view by id in field order and
 * either builds the instance or throws NullPointerException naming the first missing id. There are
 * no included sub-layouts, so every field is a direct view reference.
 */
package com.welraria.ocr.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welraria.ocr.demo.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Final with a private constructor, so instances come only from bind or inflate.
 */
public final class ActivityScanBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final PreviewView cameraPreview;

  @NonNull
  public final FloatingActionButton fabCapture;

  /**
   * overlayBottom and overlayTop are typed as plain View. bind checks only that they are present,
   * not their class.
   */
  @NonNull
  public final View overlayBottom;

  @NonNull
  public final View overlayTop;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FrameLayout scanFrame;

  @NonNull
  public final TextView tvInstruction;

  /**
   * Stores the arguments without checks; bind guarantees they are non-null.
   */
  private ActivityScanBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnClose,
      @NonNull PreviewView cameraPreview, @NonNull FloatingActionButton fabCapture,
      @NonNull View overlayBottom, @NonNull View overlayTop, @NonNull ProgressBar progressBar,
      @NonNull FrameLayout scanFrame, @NonNull TextView tvInstruction) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.cameraPreview = cameraPreview;
    this.fabCapture = fabCapture;
    this.overlayBottom = overlayBottom;
    this.overlayTop = overlayTop;
    this.progressBar = progressBar;
    this.scanFrame = scanFrame;
    this.tvInstruction = tvInstruction;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container-built LayoutParams and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so inflate returns the layout root and addView does any attaching.
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Stops at the first null lookup, so only that id is reported. A root that is not a
   * ConstraintLayout throws ClassCastException at the cast.
   */
  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.cameraPreview;
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.fabCapture;
      FloatingActionButton fabCapture = ViewBindings.findChildViewById(rootView, id);
      if (fabCapture == null) {
        break missingId;
      }

      id = R.id.overlayBottom;
      View overlayBottom = ViewBindings.findChildViewById(rootView, id);
      if (overlayBottom == null) {
        break missingId;
      }

      id = R.id.overlayTop;
      View overlayTop = ViewBindings.findChildViewById(rootView, id);
      if (overlayTop == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.scanFrame;
      FrameLayout scanFrame = ViewBindings.findChildViewById(rootView, id);
      if (scanFrame == null) {
        break missingId;
      }

      id = R.id.tvInstruction;
      TextView tvInstruction = ViewBindings.findChildViewById(rootView, id);
      if (tvInstruction == null) {
        break missingId;
      }

      return new ActivityScanBinding((ConstraintLayout) rootView, btnClose, cameraPreview, fabCapture,
          overlayBottom, overlayTop, progressBar, scanFrame, tvInstruction);
    }
    // For example, if only scanFrame is absent, the message ends in
    // com.welraria.ocr.demo:id/scanFrame.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
