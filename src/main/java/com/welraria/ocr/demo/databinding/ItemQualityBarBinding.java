package com.welraria.ocr.demo.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the root of R.layout.item_quality_bar, as included in activity_result. The caller
 * looks up the item's own views under getRoot().
 */
public final class ItemQualityBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemQualityBarBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQualityBarBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The root of item_quality_bar must be a LinearLayout, or this cast throws ClassCastException.
    return new ItemQualityBarBinding((LinearLayout) rootView);
  }
}
