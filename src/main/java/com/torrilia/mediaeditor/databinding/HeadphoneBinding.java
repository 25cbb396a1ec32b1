/*
 * Inflates the headphone layout, or wraps an existing view, and holds three required children and
 * the root in final fields. Both inflate overloads end in bind, the only caller of the private
 * constructor, so every field of a returned binding is non-null. addView is not looked up as a
 * child; it is the root LinearLayout itself, so addView and getRoot return the same object.
 */
package com.torrilia.mediaeditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrilia.mediaeditor.R;

public final class HeadphoneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout addView;

  @NonNull
  public final Button choose;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView warn;

  private HeadphoneBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout addView,
      @NonNull Button choose, @NonNull ImageView image, @NonNull TextView warn) {
    this.rootView = rootView;
    this.addView = addView;
    this.choose = choose;
    this.image = image;
    this.warn = warn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeadphoneBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the returned root is unattached and has no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeadphoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept false here and done by hand below, so the inflated layout is bound rather
    // than the parent. A true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.headphone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeadphoneBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      // The root is cast before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException even when every child exists. The cast is needed because
      // findChildViewById looks only below the root.
      LinearLayout addView = (LinearLayout) rootView;

      id = R.id.choose;
      Button choose = ViewBindings.findChildViewById(rootView, id);
      if (choose == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.warn;
      TextView warn = ViewBindings.findChildViewById(rootView, id);
      if (warn == null) {
        break missingId;
      }

      return new HeadphoneBinding((LinearLayout) rootView, addView, choose, image, warn);
    }
    // id holds the last ID tried. If choose is found but image is not, the message names
    // R.id.image.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
