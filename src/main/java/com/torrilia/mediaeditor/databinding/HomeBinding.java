/*
 * Inflates the home layout, or wraps a view built from it, and keeps two required Buttons, audio
 * and video, with the LinearLayout root in final fields. Both inflate overloads delegate to bind,
 * the sole caller of the private constructor, so a binding exists only once both Buttons were
 * found. A missing ID instead ends in an exception.
 */
package com.torrilia.mediaeditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrilia.mediaeditor.R;

public final class HomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button audio;

  @NonNull
  public final Button video;

  private HomeBinding(@NonNull LinearLayout rootView, @NonNull Button audio,
      @NonNull Button video) {
    this.rootView = rootView;
    this.audio = audio;
    this.video = video;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates unattached and without a parent, so no container layout params are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing the parent only shapes layout params. addView below does the attaching, so the
    // inflated root is what gets bound. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // If audio is present but video is not, the break leaves id at R.id.video, and that name ends
    // up in the error message.
    missingId: {
      id = R.id.audio;
      Button audio = ViewBindings.findChildViewById(rootView, id);
      if (audio == null) {
        break missingId;
      }

      id = R.id.video;
      Button video = ViewBindings.findChildViewById(rootView, id);
      if (video == null) {
        break missingId;
      }

      // A root of any type other than LinearLayout fails this cast with ClassCastException after
      // both lookups succeed.
      return new HomeBinding((LinearLayout) rootView, audio, video);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
