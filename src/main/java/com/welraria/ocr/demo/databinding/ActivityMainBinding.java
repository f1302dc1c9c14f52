/*
 * Ties the main screen's layout to typed references for its children, so callers reach views
 * through fields instead of lookups. Either inflate overload builds the view tree from
 * R.layout.activity_main and passes its root to bind, which finds each required child by its R.id
 * value and hands them all to the private constructor. The resulting object only holds final
 * references taken at bind time, and getRoot gives back the top ConstraintLayout for the caller to
 * show. When any required child is absent, bind throws rather than returning a partly filled
 * binding.
 */
package com.welraria.ocr.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welraria.ocr.demo.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; bind fills it by casting the view it receives,
   * so its type is fixed at bind time.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnScanDocument;

  @NonNull
  public final MaterialButton btnTakeSelfie;

  @NonNull
  public final MaterialButton btnViewResults;

  @NonNull
  public final MaterialCardView cardDocPreview;

  @NonNull
  public final MaterialCardView cardSelfiePreview;

  @NonNull
  public final LinearLayout docPlaceholder;

  @NonNull
  public final View headerBand;

  @NonNull
  public final ImageView ivDocCheck;

  @NonNull
  public final ImageView ivDocPreview;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final ImageView ivSelfieCheck;

  @NonNull
  public final ImageView ivSelfiePreview;

  @NonNull
  public final LinearLayout previewLayout;

  @NonNull
  public final LinearLayout selfiePlaceholder;

  @NonNull
  public final View step1Dot;

  @NonNull
  public final View step2Dot;

  @NonNull
  public final View step3Dot;

  @NonNull
  public final LinearLayout stepsLayout;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * is non-null before calling here.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnScanDocument, @NonNull MaterialButton btnTakeSelfie,
      @NonNull MaterialButton btnViewResults, @NonNull MaterialCardView cardDocPreview,
      @NonNull MaterialCardView cardSelfiePreview, @NonNull LinearLayout docPlaceholder,
      @NonNull View headerBand, @NonNull ImageView ivDocCheck, @NonNull ImageView ivDocPreview,
      @NonNull ImageView ivLogo, @NonNull ImageView ivSelfieCheck,
      @NonNull ImageView ivSelfiePreview, @NonNull LinearLayout previewLayout,
      @NonNull LinearLayout selfiePlaceholder, @NonNull View step1Dot, @NonNull View step2Dot,
      @NonNull View step3Dot, @NonNull LinearLayout stepsLayout, @NonNull TextView tvStatus,
      @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnScanDocument = btnScanDocument;
    this.btnTakeSelfie = btnTakeSelfie;
    this.btnViewResults = btnViewResults;
    this.cardDocPreview = cardDocPreview;
    this.cardSelfiePreview = cardSelfiePreview;
    this.docPlaceholder = docPlaceholder;
    this.headerBand = headerBand;
    this.ivDocCheck = ivDocCheck;
    this.ivDocPreview = ivDocPreview;
    this.ivLogo = ivLogo;
    this.ivSelfieCheck = ivSelfieCheck;
    this.ivSelfiePreview = ivSelfiePreview;
    this.previewLayout = previewLayout;
    this.selfiePlaceholder = selfiePlaceholder;
    this.step1Dot = step1Dot;
    this.step2Dot = step2Dot;
    this.step3Dot = step3Dot;
    this.stepsLayout = stepsLayout;
    this.tvStatus = tvStatus;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is neither attached nor given layout parameters
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with false and attached by hand below, because inflating with true would
    // return the parent instead of the layout root, and bind needs the root itself.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, since it is dereferenced here without
    // a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the id of the child currently being looked up, so that after a break the error below
    // can name exactly that child.
    int id;
    // Any break out of this labelled block skips the return and falls through to the throw after
    // it.
    missingId: {
      id = R.id.btnScanDocument;
      // Lookups run one by one in field-name order and stop at the first miss; for example, if
      // ivLogo were absent, id would still hold R.id.ivLogo at the break and the message would
      // name it.
      MaterialButton btnScanDocument = ViewBindings.findChildViewById(rootView, id);
      if (btnScanDocument == null) {
        break missingId;
      }

      id = R.id.btnTakeSelfie;
      MaterialButton btnTakeSelfie = ViewBindings.findChildViewById(rootView, id);
      if (btnTakeSelfie == null) {
        break missingId;
      }

      id = R.id.btnViewResults;
      MaterialButton btnViewResults = ViewBindings.findChildViewById(rootView, id);
      if (btnViewResults == null) {
        break missingId;
      }

      id = R.id.cardDocPreview;
      MaterialCardView cardDocPreview = ViewBindings.findChildViewById(rootView, id);
      if (cardDocPreview == null) {
        break missingId;
      }

      id = R.id.cardSelfiePreview;
      MaterialCardView cardSelfiePreview = ViewBindings.findChildViewById(rootView, id);
      if (cardSelfiePreview == null) {
        break missingId;
      }

      id = R.id.docPlaceholder;
      LinearLayout docPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (docPlaceholder == null) {
        break missingId;
      }

      id = R.id.headerBand;
      // Declared as a plain View, so any kind of view carrying this id satisfies it; the typed
      // lookups above need a view of the declared class, otherwise the assignment fails with a
      // ClassCastException rather than a null.
      View headerBand = ViewBindings.findChildViewById(rootView, id);
      if (headerBand == null) {
        break missingId;
      }

      id = R.id.ivDocCheck;
      ImageView ivDocCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivDocCheck == null) {
        break missingId;
      }

      id = R.id.ivDocPreview;
      ImageView ivDocPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivDocPreview == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.ivSelfieCheck;
      ImageView ivSelfieCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivSelfieCheck == null) {
        break missingId;
      }

      id = R.id.ivSelfiePreview;
      ImageView ivSelfiePreview = ViewBindings.findChildViewById(rootView, id);
      if (ivSelfiePreview == null) {
        break missingId;
      }

      id = R.id.previewLayout;
      LinearLayout previewLayout = ViewBindings.findChildViewById(rootView, id);
      if (previewLayout == null) {
        break missingId;
      }

      id = R.id.selfiePlaceholder;
      LinearLayout selfiePlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (selfiePlaceholder == null) {
        break missingId;
      }

      id = R.id.step1Dot;
      // The three step dots are also plain Views, so only their presence is checked, not their
      // class.
      View step1Dot = ViewBindings.findChildViewById(rootView, id);
      if (step1Dot == null) {
        break missingId;
      }

      id = R.id.step2Dot;
      View step2Dot = ViewBindings.findChildViewById(rootView, id);
      if (step2Dot == null) {
        break missingId;
      }

      id = R.id.step3Dot;
      View step3Dot = ViewBindings.findChildViewById(rootView, id);
      if (step3Dot == null) {
        break missingId;
      }

      id = R.id.stepsLayout;
      LinearLayout stepsLayout = ViewBindings.findChildViewById(rootView, id);
      if (stepsLayout == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; it runs only after every child
      // has been found, so a wrong root type surfaces here as a ClassCastException.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnScanDocument, btnTakeSelfie,
          btnViewResults, cardDocPreview, cardSelfiePreview, docPlaceholder, headerBand, ivDocCheck,
          ivDocPreview, ivLogo, ivSelfieCheck, ivSelfiePreview, previewLayout, selfiePlaceholder,
          step1Dot, step2Dot, step3Dot, stepsLayout, tvStatus, tvSubtitle, tvTitle);
    }
    // Turns the saved numeric id into its resource name so the message says which view is missing
    // instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing keeps the @NonNull promise on bind's return value, since no code path returns null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
