/*
 * Binds the cutter layout: a LinearLayout root holding a VideoView, a RangeSeekBar from the
 * rangeseekbar library, an EditText, three TextViews and six Buttons. Instances come only from
 * bind, called directly or from either inflate method. Bind passes everything to the private
 * constructor only once all twelve children are found, so every public field is non-null
 * afterwards. Otherwise the first absent id, in the order choose, export, rangeSeekBar and on down
 * to warn, is named in a NullPointerException.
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
 * A view binding class for the layout {@code cutter}
 */
public final class CutterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button choose;

  @NonNull
  public final Button export;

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
   * Private: the thirteen arguments, root first, come only from bind after each child has passed
   * its null check.
   */
  private CutterBinding(@NonNull LinearLayout rootView, @NonNull Button choose,
      @NonNull Button export, @NonNull RangeSeekBar rangeSeekBar, @NonNull EditText seekStep,
      @NonNull TextView ss, @NonNull Button ssm, @NonNull Button ssp, @NonNull TextView to,
      @NonNull Button tom, @NonNull Button top, @NonNull VideoView video, @NonNull TextView warn) {
    this.rootView = rootView;
    this.choose = choose;
    this.export = export;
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
  public static CutterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CutterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the layout's root rather than the parent is returned and
    // handed to bind; a non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.cutter, parent, false);
    // Parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CutterBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // with its id and ends in the exception below.
    int id;
    missingId: {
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

      id = R.id.rangeSeekBar;
      // findChildViewById is generic, so this assignment alone fixes the result type; a view of
      // another class under this id would throw ClassCastException here rather than a null check
      // failing.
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

      // The root is cast to LinearLayout only after all twelve lookups pass, so a wrong root type
      // is reported only when every child exists.
      return new CutterBinding((LinearLayout) rootView, choose, export, rangeSeekBar, seekStep, ss,
          ssm, ssp, to, tom, top, video, warn);
    }
    // If only warn is absent, the first eleven lookups succeed, id ends as R.id.warn, and the
    // message carries warn's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
