/*
 * Inflates the remove layout, or wraps an existing view, and holds three required children and the
 * root in final fields. Both inflate overloads end in bind, the only caller of the private
 * constructor, so no field of a returned binding is null. removeView is not a looked-up child but
 * the root LinearLayout itself, so it and getRoot refer to the same object.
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

public final class RemoveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button choose;

  @NonNull
  public final LinearLayout removeView;

  @NonNull
  public final View view;

  @NonNull
  public final TextView warn;

  private RemoveBinding(@NonNull LinearLayout rootView, @NonNull Button choose,
      @NonNull LinearLayout removeView, @NonNull View view, @NonNull TextView warn) {
    this.rootView = rootView;
    this.choose = choose;
    this.removeView = removeView;
    this.view = view;
    this.warn = warn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RemoveBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoveBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attachment is always false here and done below, so bind gets the inflated layout. A true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.remove, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RemoveBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.choose;
      Button choose = ViewBindings.findChildViewById(rootView, id);
      if (choose == null) {
        break missingId;
      }

      // The root is cast after choose is checked but before view and warn are. A missing choose is
      // reported first, while a root that is not a LinearLayout throws ClassCastException before
      // the later lookups run. The cast is needed because findChildViewById only searches below
      // the root.
      LinearLayout removeView = (LinearLayout) rootView;

      id = R.id.view;
      // view is typed as plain View, so any widget with this ID is accepted without a type error.
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.warn;
      TextView warn = ViewBindings.findChildViewById(rootView, id);
      if (warn == null) {
        break missingId;
      }

      return new RemoveBinding((LinearLayout) rootView, choose, removeView, view, warn);
    }
    // If choose and view are found but warn is not, id is R.id.warn when the message is built.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
