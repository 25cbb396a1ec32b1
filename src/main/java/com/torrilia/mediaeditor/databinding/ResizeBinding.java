/*
 * Inflates the resize layout, or wraps a view already built from it, and finds nine required
 * children: Buttons, EditTexts, TextViews, an ImageView and a VideoView. It keeps them in final
 * fields beside the LinearLayout root. Both inflate overloads end in bind, the only caller of the
 * private constructor, which runs only after every lookup returned a view. A returned binding thus
 * holds no nulls. A missing ID throws NullPointerException and a root of the wrong type throws
 * ClassCastException.
 */
package com.torrilia.mediaeditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrilia.mediaeditor.R;

public final class ResizeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button choose;

  @NonNull
  public final EditText height;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button save;

  @NonNull
  public final TextView ss;

  @NonNull
  public final TextView to;

  @NonNull
  public final VideoView video;

  @NonNull
  public final TextView warn;

  @NonNull
  public final EditText width;

  /**
   * Private so that an instance exists only after bind has null-checked all nine children.
   */
  private ResizeBinding(@NonNull LinearLayout rootView, @NonNull Button choose,
      @NonNull EditText height, @NonNull ImageView imageView, @NonNull Button save,
      @NonNull TextView ss, @NonNull TextView to, @NonNull VideoView video, @NonNull TextView warn,
      @NonNull EditText width) {
    this.rootView = rootView;
    this.choose = choose;
    this.height = height;
    this.imageView = imageView;
    this.save = save;
    this.ss = ss;
    this.to = to;
    this.video = video;
    this.warn = warn;
    this.width = width;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResizeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, giving an unattached root with no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResizeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent serves only for layout params. Attaching is always false in this call and done
    // with addView below, so the inflated root, not the parent, is bound. A true attachToParent
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.resize, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResizeBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // The labelled block routes any failed lookup past the return to the shared error code. id
    // keeps the ID last tried, so the first missing child is the one reported, and later children
    // are not searched for. For example, if every child but width is found, the break leaves id at
    // R.id.width.
    missingId: {
      id = R.id.choose;
      Button choose = ViewBindings.findChildViewById(rootView, id);
      if (choose == null) {
        break missingId;
      }

      id = R.id.height;
      // findChildViewById returns null when no view below the root has the ID. A view of the wrong
      // type fails this assignment with a ClassCastException rather than returning null.
      EditText height = ViewBindings.findChildViewById(rootView, id);
      if (height == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.ss;
      TextView ss = ViewBindings.findChildViewById(rootView, id);
      if (ss == null) {
        break missingId;
      }

      id = R.id.to;
      TextView to = ViewBindings.findChildViewById(rootView, id);
      if (to == null) {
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

      id = R.id.width;
      EditText width = ViewBindings.findChildViewById(rootView, id);
      if (width == null) {
        break missingId;
      }

      // The cast to LinearLayout runs only once all nine lookups succeed.
      return new ResizeBinding((LinearLayout) rootView, choose, height, imageView, save, ss, to,
          video, warn, width);
    }
    // The full resource name of the ID that was not found is added to the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
