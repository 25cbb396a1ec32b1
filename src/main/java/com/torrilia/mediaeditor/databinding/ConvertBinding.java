/*
 * Binds the convert layout to a LinearLayout root and three required children, a Button, a View
 * and a TextView, each looked up by id in bind. Both inflate overloads pass their result to bind.
 * Bind reaches the private constructor only after all three lookups succeed, so none of the public
 * fields is ever null. A missing child instead raises a NullPointerException carrying its resource
 * name.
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

/**
 * A view binding class for the layout {@code convert}
 */
public final class ConvertBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button choose;

  @NonNull
  public final View view;

  @NonNull
  public final TextView warn;

  /**
   * Private so that every instance passes through bind's null checks first.
   */
  private ConvertBinding(@NonNull LinearLayout rootView, @NonNull Button choose,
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
  public static ConvertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConvertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the layout's own root, not the parent, comes back and goes to
    // bind; a given parent still supplies layout params.
    View root = inflater.inflate(R.layout.convert, parent, false);
    // Parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConvertBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // with its id and ends in the exception below.
    int id;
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

      // The root is cast only here, after all lookups, so a root of the wrong type surfaces as a
      // ClassCastException instead of the missing-view message.
      return new ConvertBinding((LinearLayout) rootView, choose, view, warn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
