/*
 * Binds the gif layout, which has the same children as the cutter layout plus an EditText named
 * fps and a nested LinearLayout named adView1, fourteen children in all under a LinearLayout root.
 * Instances come only from bind, either directly or through the two inflate methods. Bind searches
 * for each child by id and builds the object once all are found, so every public field is non-null
 * afterwards. The first missing id becomes a NullPointerException carrying its resource name, and
 * getRoot returns the root that bind was given.
 */
package com.torrilia.mediaeditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrilia.mediaeditor.R;

import org.florescu.android.rangeseekbar.RangeSeekBar;

/**
 * A view binding class for the layout {@code gif}
 */
public final class GifBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested LinearLayout found by id under the root, distinct from rootView; it is required like
   * the others, so the layout must contain a view with this id.
   */
  @NonNull
  public final LinearLayout adView1;

  @NonNull
  public final Button choose;

  @NonNull
  public final Button export;

  /**
   * Bind only checks that this EditText exists and reads nothing from it.
   */
  @NonNull
  public final EditText fps;

  @NonNull
  public final RangeSeekBar rangeSeekBar;

  @NonNull
  public final EditText seekStep;

  @NonNull
  public final TextView ss;

  @NonNull
  public final Button ssm;

  @NonNull
  public final Button ssp;

  @NonNull
  public final TextView to;

  @NonNull
  public final Button tom;

  @NonNull
  public final Button top;

  @NonNull
  public final VideoView video;

  @NonNull
  public final TextView warn;

  /**
   * Private: the fifteen arguments, root first, reach it only from bind after each child has
   * passed its null check.
   */
  private GifBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout adView1,
      @NonNull Button choose, @NonNull Button export, @NonNull EditText fps,
      @NonNull RangeSeekBar rangeSeekBar, @NonNull EditText seekStep, @NonNull TextView ss,
      @NonNull Button ssm, @NonNull Button ssp, @NonNull TextView to, @NonNull Button tom,
      @NonNull Button top, @NonNull VideoView video, @NonNull TextView warn) {
    this.rootView = rootView;
    this.adView1 = adView1;
    this.choose = choose;
    this.export = export;
    this.fps = fps;
    this.rangeSeekBar = rangeSeekBar;
    this.seekStep = seekStep;
    this.ss = ss;
    this.ssm = ssm;
    this.ssp = ssp;
    this.to = to;
    this.tom = tom;
    this.top = top;
    this.video = video;
    this.warn = warn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GifBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GifBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches, so the layout's own root comes back for bind, and a given
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.gif, parent, false);
    // Parent must be non-null when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GifBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // with its id and ends in the exception below.
    int id;
    // adView1 is checked first, so a layout missing both adView1 and fps reports only adView1.
    missingId: {
      id = R.id.adView1;
      // findChildViewById is generic, so this assignment performs the cast; a view of another
      // class under this id would throw ClassCastException here.
      LinearLayout adView1 = ViewBindings.findChildViewById(rootView, id);
      if (adView1 == null) {
        break missingId;
      }

      id = R.id.choose;
      Button choose = ViewBindings.findChildViewById(rootView, id);
      if (choose == null) {
        break missingId;
      }

      id = R.id.export;
      Button export = ViewBindings.findChildViewById(rootView, id);
      if (export == null) {
        break missingId;
      }

      id = R.id.fps;
      EditText fps = ViewBindings.findChildViewById(rootView, id);
      if (fps == null) {
        break missingId;
      }

      id = R.id.rangeSeekBar;
      RangeSeekBar rangeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (rangeSeekBar == null) {
        break missingId;
      }

      id = R.id.seekStep;
      EditText seekStep = ViewBindings.findChildViewById(rootView, id);
      if (seekStep == null) {
        break missingId;
      }

      id = R.id.ss;
      TextView ss = ViewBindings.findChildViewById(rootView, id);
      if (ss == null) {
        break missingId;
      }

      id = R.id.ssm;
      Button ssm = ViewBindings.findChildViewById(rootView, id);
      if (ssm == null) {
        break missingId;
      }

      id = R.id.ssp;
      Button ssp = ViewBindings.findChildViewById(rootView, id);
      if (ssp == null) {
        break missingId;
      }

      id = R.id.to;
      TextView to = ViewBindings.findChildViewById(rootView, id);
      if (to == null) {
        break missingId;
      }

      id = R.id.tom;
      Button tom = ViewBindings.findChildViewById(rootView, id);
      if (tom == null) {
        break missingId;
      }

      id = R.id.top;
      Button top = ViewBindings.findChildViewById(rootView, id);
      if (top == null) {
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

      // The root is cast only after all fourteen lookups succeed, so a wrong root type is reported
      // only when every child is present.
      return new GifBinding((LinearLayout) rootView, adView1, choose, export, fps, rangeSeekBar,
          seekStep, ss, ssm, ssp, to, tom, top, video, warn);
    }
    // The id left from the last attempted lookup is turned into its package:type/entry name; a
    // missing warn, checked last, gives a message ending in :id/warn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
