/*
 * Inflates the subc layout, or wraps an existing view, and holds the LinearLayout root and one
 * required Button, Continue, in final fields. Both inflate overloads end in bind, which checks the
 * Button for null before calling the private constructor, so a returned binding always has it.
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

public final class SubcBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The capital C keeps the name legal, since continue is a Java keyword.
   */
  @NonNull
  public final Button Continue;

  private SubcBinding(@NonNull LinearLayout rootView, @NonNull Button Continue) {
    this.rootView = rootView;
    this.Continue = Continue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubcBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without parent or attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubcBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is used only for layout params. Attaching happens below, so the inflated root is
    // bound, and a true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.subc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubcBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // With a single lookup, a failed check always reports R.id.Continue.
    missingId: {
      id = R.id.Continue;
      Button Continue = ViewBindings.findChildViewById(rootView, id);
      if (Continue == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException after the Button
      // was found.
      return new SubcBinding((LinearLayout) rootView, Continue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
