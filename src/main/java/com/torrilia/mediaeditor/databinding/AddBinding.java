/*
 * Binds the add layout, whose LinearLayout root is exposed twice, as the private root and as the
 * public addView, next to three required children: a Button, a plain View and a TextView. Both
 * inflate methods end in bind, which builds the object only after every child is found and
 * otherwise throws a NullPointerException naming the missing id.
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
 * A view binding class for the layout {@code add}
 */
public final class AddBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The very same object as rootView; bind takes it from the root itself rather than searching for
   * it among the children.
   */
  @NonNull
  public final LinearLayout addView;

  @NonNull
  public final Button choose;

  @NonNull
  public final View view;

  @NonNull
  public final TextView warn;

  private AddBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout addView,
      @NonNull Button choose, @NonNull View view, @NonNull TextView warn) {
    this.rootView = rootView;
    this.addView = addView;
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
  public static AddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attachment is left to the lines below, so here the parent only shapes the root's layout
    // params; attachToParent true with a null parent fails in addView.
    View root = inflater.inflate(R.layout.add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // with its id and ends in the exception below.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout fails with
      // ClassCastException before a missing child could be reported.
      LinearLayout addView = (LinearLayout) rootView;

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

      return new AddBinding((LinearLayout) rootView, addView, choose, view, warn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
