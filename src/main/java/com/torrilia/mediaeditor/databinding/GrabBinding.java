/*
 * Inflates the grab layout, or wraps a view tree already built from it, and finds twelve required
 * child views by ID. Each view is kept in a final public field next to the LinearLayout root. Both
 * inflate overloads end in bind, and bind is the only caller of the private constructor. bind
 * checks every child before it builds anything, so a returned binding never holds a null view. A
 * layout that lacks any listed ID, or whose root is not a LinearLayout, makes bind throw instead
 * of returning.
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

public final class GrabBinding implements ViewBinding {
  /**
   * The same object that was passed to bind, cast to LinearLayout, and the value getRoot returns.
   */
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
   * Private so that instances come only from bind, after all twelve lookups have passed their null
   * checks.
   */
  private GrabBinding(@NonNull LinearLayout rootView, @NonNull Button choose,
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

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static GrabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GrabBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params. Attaching is
    // always false in this call and is done separately below, so the inflated layout is returned
    // rather than the parent.
    View root = inflater.inflate(R.layout.grab, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds the grab layout's IDs, so a tree inflated elsewhere can be
   * wrapped without inflating again.
   */
  @NonNull
  public static GrabBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // The labelled block lets any failed lookup skip the return and fall to the shared error path,
    // with id still holding the ID that was not found. For example, if choose and export are found
    // but rangeSeekBar is not, the break leaves id at R.id.rangeSeekBar and the message names that
    // resource.
    missingId: {
      id = R.id.choose;
      // findChildViewById searches the views below rootView and returns null when none has this
      // ID. A match of the wrong type fails the assignment with a ClassCastException instead.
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

      // The root cast runs only after every lookup succeeds, so a missing child is reported before
      // a wrong root type would be.
      return new GrabBinding((LinearLayout) rootView, choose, export, rangeSeekBar, seekStep, ss,
          ssm, ssp, to, tom, top, video, warn);
    }
    // getResourceName gives the full package:type/entry name of the ID that was not found, and
    // that name is put into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
