/*
 * Inflates the videoaudio layout, or wraps an existing view, and keeps three required children,
 * choose, view and warn, with the LinearLayout root in final fields. Both inflate overloads end in
 * bind, the sole caller of the private constructor, which null-checks each child first. Callers
 * get either a complete binding or an exception that names the first missing ID.
 */
package com.torrilia.mediaeditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrilia.mediaeditor.R;

public final class VideoaudioBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button choose;

  /**
   * Typed as plain View, so any widget carrying this ID satisfies the lookup.
   */
  @NonNull
  public final View view;

  @NonNull
  public final TextView warn;

  private VideoaudioBinding(@NonNull LinearLayout rootView, @NonNull Button choose,
      @NonNull View view, @NonNull TextView warn) {
    this.rootView = rootView;
    this.choose = choose;
    this.view = view;
    this.warn = warn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoaudioBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoaudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here and done by addView below, so the inflated root is returned
    // bound. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.videoaudio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoaudioBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // Lookups run in order: choose, then view, then warn. If choose and view are found but warn is
    // not, id is R.id.warn at the break.
    missingId: {
      id = R.id.choose;
      Button choose = ViewBindings.findChildViewById(rootView, id);
      if (choose == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.warn;
      TextView warn = ViewBindings.findChildViewById(rootView, id);
      if (warn == null) {
        break missingId;
      }

      // The cast throws ClassCastException for a root that is not a LinearLayout, but only after
      // all three lookups succeed.
      return new VideoaudioBinding((LinearLayout) rootView, choose, view, warn);
    }
    // The full resource name of the ID that was not found is placed in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
