/*
 * Holds typed references to the views of the activity_result layout so callers read them as fields
 * instead of looking each one up by id. inflate builds the tree from R.layout.activity_result and
 * hands its root to bind. bind finds every required view under that root, wraps each included
 * sub-layout in ItemFieldBinding, ItemQualityBarBinding or ItemValidationBinding through their own
 * bind, and passes all results to the private constructor. bind either returns a fully populated
 * instance or throws NullPointerException naming the first absent id, so no field is left null.
 * The instance keeps no other state.
 */
package com.welraria.ocr.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welraria.ocr.demo.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Implementing ViewBinding lets code that only knows the interface reach the root through getRoot.
 * The class is final and its constructor private, so instances exist only through bind or inflate.
 */
public final class ActivityResultBinding implements ViewBinding {
  /**
   * Root of the whole bound tree; bind casts it to ConstraintLayout, so the layout's top element
   * must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Direct view fields point straight at views inside the root's tree. Each is assigned once in
   * the constructor and never reassigned.
   */
  @NonNull
  public final LinearLayout bannerLayout;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final MaterialButton btnPrimary;

  @NonNull
  public final MaterialButton btnSecondary;

  @NonNull
  public final MaterialCardView cardDocHeader;

  @NonNull
  public final MaterialCardView cardFaceDetails;

  @NonNull
  public final MaterialCardView cardMatchBanner;

  /**
   * Fields typed ItemFieldBinding are not views but nested bindings built from the included view
   * with the same id. Reach that include's own children through them.
   */
  @NonNull
  public final ItemFieldBinding fieldAttack;

  @NonNull
  public final ItemFieldBinding fieldCardNo;

  @NonNull
  public final ItemFieldBinding fieldDob;

  @NonNull
  public final ItemFieldBinding fieldExpiryDate;

  @NonNull
  public final ItemFieldBinding fieldIssueDate;

  @NonNull
  public final ItemFieldBinding fieldLiveness;

  @NonNull
  public final ItemFieldBinding fieldMatchLevel;

  @NonNull
  public final ItemFieldBinding fieldNationality;

  @NonNull
  public final ItemFieldBinding fieldNiu;

  @NonNull
  public final ItemFieldBinding fieldNom;

  @NonNull
  public final ItemFieldBinding fieldPob;

  @NonNull
  public final ItemFieldBinding fieldPrenom;

  @NonNull
  public final ItemFieldBinding fieldProcessTime;

  @NonNull
  public final ItemFieldBinding fieldSex;

  @NonNull
  public final ItemFieldBinding fieldSimilarity;

  @NonNull
  public final ItemFieldBinding fieldThreshold;

  @NonNull
  public final ImageView ivDocFace;

  @NonNull
  public final ImageView ivDocStatus;

  @NonNull
  public final ImageView ivDocThumb;

  @NonNull
  public final ImageView ivMatchIcon;

  @NonNull
  public final ImageView ivSelfieFace;

  /**
   * Nested bindings built by ItemQualityBarBinding.bind from the included view with the matching
   * id.
   */
  @NonNull
  public final ItemQualityBarBinding qualBrightness;

  @NonNull
  public final ItemQualityBarBinding qualContrast;

  @NonNull
  public final ItemQualityBarBinding qualOverall;

  @NonNull
  public final ItemQualityBarBinding qualSharpness;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tvDocConfidence;

  @NonNull
  public final TextView tvDocType;

  @NonNull
  public final TextView tvMatchScore;

  @NonNull
  public final TextView tvMatchStatus;

  /**
   * Nested bindings built by ItemValidationBinding.bind from the included view with the matching
   * id.
   */
  @NonNull
  public final ItemValidationBinding valDate;

  @NonNull
  public final ItemValidationBinding valExpiry;

  @NonNull
  public final ItemValidationBinding valLiveness;

  @NonNull
  public final ItemValidationBinding valNiu;

  /**
   * Only stores its arguments and does no lookup or null check of its own. It relies on bind
   * having already rejected any missing view.
   */
  private ActivityResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bannerLayout, @NonNull LinearLayout bottomBar,
      @NonNull MaterialButton btnPrimary, @NonNull MaterialButton btnSecondary,
      @NonNull MaterialCardView cardDocHeader, @NonNull MaterialCardView cardFaceDetails,
      @NonNull MaterialCardView cardMatchBanner, @NonNull ItemFieldBinding fieldAttack,
      @NonNull ItemFieldBinding fieldCardNo, @NonNull ItemFieldBinding fieldDob,
      @NonNull ItemFieldBinding fieldExpiryDate, @NonNull ItemFieldBinding fieldIssueDate,
      @NonNull ItemFieldBinding fieldLiveness, @NonNull ItemFieldBinding fieldMatchLevel,
      @NonNull ItemFieldBinding fieldNationality, @NonNull ItemFieldBinding fieldNiu,
      @NonNull ItemFieldBinding fieldNom, @NonNull ItemFieldBinding fieldPob,
      @NonNull ItemFieldBinding fieldPrenom, @NonNull ItemFieldBinding fieldProcessTime,
      @NonNull ItemFieldBinding fieldSex, @NonNull ItemFieldBinding fieldSimilarity,
      @NonNull ItemFieldBinding fieldThreshold, @NonNull ImageView ivDocFace,
      @NonNull ImageView ivDocStatus, @NonNull ImageView ivDocThumb, @NonNull ImageView ivMatchIcon,
      @NonNull ImageView ivSelfieFace, @NonNull ItemQualityBarBinding qualBrightness,
      @NonNull ItemQualityBarBinding qualContrast, @NonNull ItemQualityBarBinding qualOverall,
      @NonNull ItemQualityBarBinding qualSharpness, @NonNull ScrollView scrollView,
      @NonNull TextView tvDocConfidence, @NonNull TextView tvDocType,
      @NonNull TextView tvMatchScore, @NonNull TextView tvMatchStatus,
      @NonNull ItemValidationBinding valDate, @NonNull ItemValidationBinding valExpiry,
      @NonNull ItemValidationBinding valLiveness, @NonNull ItemValidationBinding valNiu) {
    this.rootView = rootView;
    this.bannerLayout = bannerLayout;
    this.bottomBar = bottomBar;
    this.btnPrimary = btnPrimary;
    this.btnSecondary = btnSecondary;
    this.cardDocHeader = cardDocHeader;
    this.cardFaceDetails = cardFaceDetails;
    this.cardMatchBanner = cardMatchBanner;
    this.fieldAttack = fieldAttack;
    this.fieldCardNo = fieldCardNo;
    this.fieldDob = fieldDob;
    this.fieldExpiryDate = fieldExpiryDate;
    this.fieldIssueDate = fieldIssueDate;
    this.fieldLiveness = fieldLiveness;
    this.fieldMatchLevel = fieldMatchLevel;
    this.fieldNationality = fieldNationality;
    this.fieldNiu = fieldNiu;
    this.fieldNom = fieldNom;
    this.fieldPob = fieldPob;
    this.fieldPrenom = fieldPrenom;
    this.fieldProcessTime = fieldProcessTime;
    this.fieldSex = fieldSex;
    this.fieldSimilarity = fieldSimilarity;
    this.fieldThreshold = fieldThreshold;
    this.ivDocFace = ivDocFace;
    this.ivDocStatus = ivDocStatus;
    this.ivDocThumb = ivDocThumb;
    this.ivMatchIcon = ivMatchIcon;
    this.ivSelfieFace = ivSelfieFace;
    this.qualBrightness = qualBrightness;
    this.qualContrast = qualContrast;
    this.qualOverall = qualOverall;
    this.qualSharpness = qualSharpness;
    this.scrollView = scrollView;
    this.tvDocConfidence = tvDocConfidence;
    this.tvDocType = tvDocType;
    this.tvMatchScore = tvMatchScore;
    this.tvMatchStatus = tvMatchStatus;
    this.valDate = valDate;
    this.valExpiry = valExpiry;
    this.valLiveness = valLiveness;
    this.valNiu = valNiu;
  }

  /**
   * Returns the same ConstraintLayout that bind received, narrowing the View return type declared
   * by ViewBinding.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container from which to build LayoutParams for the root,
   * and the root is left detached.
   */
  @NonNull
  public static ActivityResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null whenever attachToParent is true, because addView is
   * called on it directly.
   */
  @NonNull
  public static ActivityResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout's own root rather than parent, so bind
    // receives the ConstraintLayout. A non-null parent is still used to build matching
    // LayoutParams for the root.
    View root = inflater.inflate(R.layout.activity_result, parent, false);
    // Attaching by hand afterwards keeps that return value while still honoring attachToParent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves views in alphabetical field order and stops at the first miss, so only one id is
   * reported even when several views are absent. For example, with both fieldDob and valNiu gone,
   * the message names fieldDob. If rootView is not a ConstraintLayout, the cast at construction
   * throws ClassCastException.
   */
  @NonNull
  public static ActivityResultBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labeled block replaces one throw per view. A break jumps past the return to the shared
    // error path below, with id still holding the failed lookup.
    missingId: {
      // id must be assigned before each lookup and before its null check. Otherwise the error path
      // would report the previous view's id.
      id = R.id.bannerLayout;
      // findChildViewById returns null instead of throwing when no view with this id exists under
      // rootView. The result is cast to the local variable's type, so a view of another class
      // carrying this id fails here with ClassCastException.
      LinearLayout bannerLayout = ViewBindings.findChildViewById(rootView, id);
      if (bannerLayout == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnPrimary;
      MaterialButton btnPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimary == null) {
        break missingId;
      }

      id = R.id.btnSecondary;
      MaterialButton btnSecondary = ViewBindings.findChildViewById(rootView, id);
      if (btnSecondary == null) {
        break missingId;
      }

      id = R.id.cardDocHeader;
      MaterialCardView cardDocHeader = ViewBindings.findChildViewById(rootView, id);
      if (cardDocHeader == null) {
        break missingId;
      }

      id = R.id.cardFaceDetails;
      MaterialCardView cardFaceDetails = ViewBindings.findChildViewById(rootView, id);
      if (cardFaceDetails == null) {
        break missingId;
      }

      id = R.id.cardMatchBanner;
      MaterialCardView cardMatchBanner = ViewBindings.findChildViewById(rootView, id);
      if (cardMatchBanner == null) {
        break missingId;
      }

      id = R.id.fieldAttack;
      // Included layouts are fetched as a plain View first. The null check runs before
      // ItemFieldBinding.bind, so a missing include is reported here under its own id.
      View fieldAttack = ViewBindings.findChildViewById(rootView, id);
      if (fieldAttack == null) {
        break missingId;
      }
      // The nested binding is built as soon as its include is found. Its bind therefore runs even
      // when a later lookup in this block fails.
      ItemFieldBinding binding_fieldAttack = ItemFieldBinding.bind(fieldAttack);

      id = R.id.fieldCardNo;
      View fieldCardNo = ViewBindings.findChildViewById(rootView, id);
      if (fieldCardNo == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldCardNo = ItemFieldBinding.bind(fieldCardNo);

      id = R.id.fieldDob;
      View fieldDob = ViewBindings.findChildViewById(rootView, id);
      if (fieldDob == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldDob = ItemFieldBinding.bind(fieldDob);

      id = R.id.fieldExpiryDate;
      View fieldExpiryDate = ViewBindings.findChildViewById(rootView, id);
      if (fieldExpiryDate == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldExpiryDate = ItemFieldBinding.bind(fieldExpiryDate);

      id = R.id.fieldIssueDate;
      View fieldIssueDate = ViewBindings.findChildViewById(rootView, id);
      if (fieldIssueDate == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldIssueDate = ItemFieldBinding.bind(fieldIssueDate);

      id = R.id.fieldLiveness;
      View fieldLiveness = ViewBindings.findChildViewById(rootView, id);
      if (fieldLiveness == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldLiveness = ItemFieldBinding.bind(fieldLiveness);

      id = R.id.fieldMatchLevel;
      View fieldMatchLevel = ViewBindings.findChildViewById(rootView, id);
      if (fieldMatchLevel == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldMatchLevel = ItemFieldBinding.bind(fieldMatchLevel);

      id = R.id.fieldNationality;
      View fieldNationality = ViewBindings.findChildViewById(rootView, id);
      if (fieldNationality == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldNationality = ItemFieldBinding.bind(fieldNationality);

      id = R.id.fieldNiu;
      View fieldNiu = ViewBindings.findChildViewById(rootView, id);
      if (fieldNiu == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldNiu = ItemFieldBinding.bind(fieldNiu);

      id = R.id.fieldNom;
      View fieldNom = ViewBindings.findChildViewById(rootView, id);
      if (fieldNom == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldNom = ItemFieldBinding.bind(fieldNom);

      id = R.id.fieldPob;
      View fieldPob = ViewBindings.findChildViewById(rootView, id);
      if (fieldPob == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldPob = ItemFieldBinding.bind(fieldPob);

      id = R.id.fieldPrenom;
      View fieldPrenom = ViewBindings.findChildViewById(rootView, id);
      if (fieldPrenom == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldPrenom = ItemFieldBinding.bind(fieldPrenom);

      id = R.id.fieldProcessTime;
      View fieldProcessTime = ViewBindings.findChildViewById(rootView, id);
      if (fieldProcessTime == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldProcessTime = ItemFieldBinding.bind(fieldProcessTime);

      id = R.id.fieldSex;
      View fieldSex = ViewBindings.findChildViewById(rootView, id);
      if (fieldSex == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldSex = ItemFieldBinding.bind(fieldSex);

      id = R.id.fieldSimilarity;
      View fieldSimilarity = ViewBindings.findChildViewById(rootView, id);
      if (fieldSimilarity == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldSimilarity = ItemFieldBinding.bind(fieldSimilarity);

      id = R.id.fieldThreshold;
      View fieldThreshold = ViewBindings.findChildViewById(rootView, id);
      if (fieldThreshold == null) {
        break missingId;
      }
      ItemFieldBinding binding_fieldThreshold = ItemFieldBinding.bind(fieldThreshold);

      // Image views are looked up directly; no nested binding is involved.
      id = R.id.ivDocFace;
      ImageView ivDocFace = ViewBindings.findChildViewById(rootView, id);
      if (ivDocFace == null) {
        break missingId;
      }

      id = R.id.ivDocStatus;
      ImageView ivDocStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivDocStatus == null) {
        break missingId;
      }

      id = R.id.ivDocThumb;
      ImageView ivDocThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivDocThumb == null) {
        break missingId;
      }

      id = R.id.ivMatchIcon;
      ImageView ivMatchIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMatchIcon == null) {
        break missingId;
      }

      id = R.id.ivSelfieFace;
      ImageView ivSelfieFace = ViewBindings.findChildViewById(rootView, id);
      if (ivSelfieFace == null) {
        break missingId;
      }

      id = R.id.qualBrightness;
      View qualBrightness = ViewBindings.findChildViewById(rootView, id);
      if (qualBrightness == null) {
        break missingId;
      }
      // Same pattern as the field includes: check the view for null, then wrap it with
      // ItemQualityBarBinding.bind.
      ItemQualityBarBinding binding_qualBrightness = ItemQualityBarBinding.bind(qualBrightness);

      id = R.id.qualContrast;
      View qualContrast = ViewBindings.findChildViewById(rootView, id);
      if (qualContrast == null) {
        break missingId;
      }
      ItemQualityBarBinding binding_qualContrast = ItemQualityBarBinding.bind(qualContrast);

      id = R.id.qualOverall;
      View qualOverall = ViewBindings.findChildViewById(rootView, id);
      if (qualOverall == null) {
        break missingId;
      }
      ItemQualityBarBinding binding_qualOverall = ItemQualityBarBinding.bind(qualOverall);

      id = R.id.qualSharpness;
      View qualSharpness = ViewBindings.findChildViewById(rootView, id);
      if (qualSharpness == null) {
        break missingId;
      }
      ItemQualityBarBinding binding_qualSharpness = ItemQualityBarBinding.bind(qualSharpness);

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tvDocConfidence;
      TextView tvDocConfidence = ViewBindings.findChildViewById(rootView, id);
      if (tvDocConfidence == null) {
        break missingId;
      }

      id = R.id.tvDocType;
      TextView tvDocType = ViewBindings.findChildViewById(rootView, id);
      if (tvDocType == null) {
        break missingId;
      }

      id = R.id.tvMatchScore;
      TextView tvMatchScore = ViewBindings.findChildViewById(rootView, id);
      if (tvMatchScore == null) {
        break missingId;
      }

      id = R.id.tvMatchStatus;
      TextView tvMatchStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMatchStatus == null) {
        break missingId;
      }

      id = R.id.valDate;
      View valDate = ViewBindings.findChildViewById(rootView, id);
      if (valDate == null) {
        break missingId;
      }
      // Same pattern with ItemValidationBinding.bind.
      ItemValidationBinding binding_valDate = ItemValidationBinding.bind(valDate);

      id = R.id.valExpiry;
      View valExpiry = ViewBindings.findChildViewById(rootView, id);
      if (valExpiry == null) {
        break missingId;
      }
      ItemValidationBinding binding_valExpiry = ItemValidationBinding.bind(valExpiry);

      id = R.id.valLiveness;
      View valLiveness = ViewBindings.findChildViewById(rootView, id);
      if (valLiveness == null) {
        break missingId;
      }
      ItemValidationBinding binding_valLiveness = ItemValidationBinding.bind(valLiveness);

      id = R.id.valNiu;
      View valNiu = ViewBindings.findChildViewById(rootView, id);
      if (valNiu == null) {
        break missingId;
      }
      ItemValidationBinding binding_valNiu = ItemValidationBinding.bind(valNiu);

      // Reached only when every lookup succeeded, so all constructor arguments are non-null. The
      // cast is the only point where rootView's own type is checked.
      return new ActivityResultBinding((ConstraintLayout) rootView, bannerLayout, bottomBar,
          btnPrimary, btnSecondary, cardDocHeader, cardFaceDetails, cardMatchBanner,
          binding_fieldAttack, binding_fieldCardNo, binding_fieldDob, binding_fieldExpiryDate,
          binding_fieldIssueDate, binding_fieldLiveness, binding_fieldMatchLevel,
          binding_fieldNationality, binding_fieldNiu, binding_fieldNom, binding_fieldPob,
          binding_fieldPrenom, binding_fieldProcessTime, binding_fieldSex, binding_fieldSimilarity,
          binding_fieldThreshold, ivDocFace, ivDocStatus, ivDocThumb, ivMatchIcon, ivSelfieFace,
          binding_qualBrightness, binding_qualContrast, binding_qualOverall, binding_qualSharpness,
          scrollView, tvDocConfidence, tvDocType, tvMatchScore, tvMatchStatus, binding_valDate,
          binding_valExpiry, binding_valLiveness, binding_valNiu);
    }
    // Turns the numeric id into its resource name for the message, in the form package:id/entry,
    // e.g. com.welraria.ocr.demo:id/bottomBar. This line is reached only through a break.
    String missingId = rootView.getResources().getResourceName(id);
    // If the first lookup fails, the message reads Missing required view with ID:
    // com.welraria.ocr.demo:id/bannerLayout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
