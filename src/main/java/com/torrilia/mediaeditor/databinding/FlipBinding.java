/*
 * Binds the flip layout to a LinearLayout root and nine required children: two Buttons, four
 * ImageButtons, an ImageView, a VideoView and a TextView. Both inflate methods add nothing beyond
 * optional attachment before delegating to bind. Bind looks up each child by id in a fixed order
 * and calls the private constructor only when none is missing. Otherwise the first missing id is
 * turned into its resource name and thrown in a NullPointerException. getRoot returns the
 * LinearLayout that bind was given.
 */
package com.torrilia.mediaeditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrilia.mediaeditor.R;

/**
 * A view binding class for the layout {@code flip}
 */
public final class FlipBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button choose;

  @NonNull
  public final ImageButton horizontal;

  /**
   * Both this ImageView and the VideoView below are required, so bind fails unless the layout
   * contains each of them.
   */
  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageButton left;

  @NonNull
  public final ImageButton right;

  @NonNull
  public final Button save;

  @NonNull
  public final ImageButton vertical;

  @NonNull
  public final VideoView video;

  @NonNull
  public final TextView warn;

  /**
   * Private so that each instance is built by bind, whose checks guarantee the nine children are
   * non-null.
   */
  private FlipBinding(@NonNull LinearLayout rootView, @NonNull Button choose,
      @NonNull ImageButton horizontal, @NonNull ImageView imageView, @NonNull ImageButton left,
      @NonNull ImageButton right, @NonNull Button save, @NonNull ImageButton vertical,
      @NonNull VideoView video, @NonNull TextView warn) {
    this.rootView = rootView;
    this.choose = choose;
    this.horizontal = horizontal;
    this.imageView = imageView;
    this.left = left;
    this.right = right;
    this.save = save;
    this.vertical = vertical;
    this.video = video;
    this.warn = warn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FlipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FlipBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Never attached by the inflater, so the returned view is the layout's root, which bind needs,
    // while a given parent still supplies its layout params.
    View root = inflater.inflate(R.layout.flip, parent, false);
    // Parent must be non-null when attachToParent is true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FlipBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // with its id and ends in the exception below.
    int id;
    missingId: {
      id = R.id.choose;
      Button choose = ViewBindings.findChildViewById(rootView, id);
      if (choose == null) {
        break missingId;
      }

      id = R.id.horizontal;
      ImageButton horizontal = ViewBindings.findChildViewById(rootView, id);
      if (horizontal == null) {
        break missingId;
      }

      id = R.id.imageView;
      // The generic lookup is cast by this assignment, so a view of another class under this id
      // throws ClassCastException here.
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.left;
      ImageButton left = ViewBindings.findChildViewById(rootView, id);
      if (left == null) {
        break missingId;
      }

      id = R.id.right;
      ImageButton right = ViewBindings.findChildViewById(rootView, id);
      if (right == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.vertical;
      ImageButton vertical = ViewBindings.findChildViewById(rootView, id);
      if (vertical == null) {
        break missingId;
      }

      id = R.id.video;
      VideoView video = ViewBindings.findChildViewById(rootView, id);
      if (video == null) {
        break missingId;
      }

      id = R.id.warn;
      TextView warn = ViewBindings.findChildViewById(rootView, id);
      if (warn == null) {
        break missingId;
      }

      // The cast happens only after all nine lookups pass, so a non-LinearLayout root is reported
      // only when every child exists.
      return new FlipBinding((LinearLayout) rootView, choose, horizontal, imageView, left, right,
          save, vertical, video, warn);
    }
    // For example, a layout missing both left and save reports only left, since left is checked
    // first and the block is left at that point.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
