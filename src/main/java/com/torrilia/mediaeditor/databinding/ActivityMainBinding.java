/*
 * Holds typed references to the views of the activity_main layout: a LinearLayout root plus nine
 * ImageButton and TextView pairs, where each TextView's id is its ImageButton's id with a trailing
 * T. Both inflate methods end in bind, which looks up every child by id and calls the private
 * constructor only once all of them are found, so a returned object never holds a null field. A
 * missing child instead ends in a NullPointerException naming the first id not found. getRoot
 * hands back the root so a caller can attach or show it.
 */
package com.torrilia.mediaeditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrilia.mediaeditor.R;

/**
 * A view binding class for the layout {@code activity_main}
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's own top view, kept private and exposed through getRoot; bind obtains it by
   * casting the view it was given, so that view must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each ImageButton field has a TextView field of the same name plus T; the two are looked up
   * separately, so either one missing makes bind fail.
   */
  @NonNull
  public final ImageButton convert;

  @NonNull
  public final TextView convertT;

  @NonNull
  public final ImageButton cutter;

  @NonNull
  public final TextView cutterT;

  @NonNull
  public final ImageButton flip;

  @NonNull
  public final TextView flipT;

  @NonNull
  public final ImageButton gif;

  @NonNull
  public final TextView gifT;

  @NonNull
  public final ImageButton grab;

  @NonNull
  public final TextView grabT;

  @NonNull
  public final ImageButton headphone;

  @NonNull
  public final TextView headphoneT;

  @NonNull
  public final ImageButton multimedia;

  @NonNull
  public final TextView multimediaT;

  @NonNull
  public final ImageButton resize;

  @NonNull
  public final TextView resizeT;

  @NonNull
  public final ImageButton videoaudio;

  @NonNull
  public final TextView videoaudioT;

  /**
   * Private so that every instance comes from bind, which has already checked each of the eighteen
   * child arguments for null; the constructor stores them without further checks.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull ImageButton convert,
      @NonNull TextView convertT, @NonNull ImageButton cutter, @NonNull TextView cutterT,
      @NonNull ImageButton flip, @NonNull TextView flipT, @NonNull ImageButton gif,
      @NonNull TextView gifT, @NonNull ImageButton grab, @NonNull TextView grabT,
      @NonNull ImageButton headphone, @NonNull TextView headphoneT, @NonNull ImageButton multimedia,
      @NonNull TextView multimediaT, @NonNull ImageButton resize, @NonNull TextView resizeT,
      @NonNull ImageButton videoaudio, @NonNull TextView videoaudioT) {
    this.rootView = rootView;
    this.convert = convert;
    this.convertT = convertT;
    this.cutter = cutter;
    this.cutterT = cutterT;
    this.flip = flip;
    this.flipT = flipT;
    this.gif = gif;
    this.gifT = gifT;
    this.grab = grab;
    this.grabT = grabT;
    this.headphone = headphone;
    this.headphoneT = headphoneT;
    this.multimedia = multimedia;
    this.multimediaT = multimediaT;
    this.resize = resize;
    this.resizeT = resizeT;
    this.videoaudio = videoaudio;
    this.videoaudioT = videoaudioT;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no parent-derived layout params and is left
   * unattached until the caller places getRoot somewhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. A non-null parent is still used to build the
    // root's layout params, and the call returns the layout's own root rather than the parent,
    // which is the view bind needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attachment is done here by hand instead. Parent must be non-null whenever attachToParent is
    // true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a view inflated elsewhere, as long as its tree holds every id below; the lookups
   * run in field order, convert first and videoaudioT last.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // with its id and ends in the exception below.
    int id;
    // For example, if convert is found but convertT is not, id still holds R.id.convertT when the
    // block is left, and the message names that id.
    missingId: {
      id = R.id.convert;
      ImageButton convert = ViewBindings.findChildViewById(rootView, id);
      if (convert == null) {
        break missingId;
      }

      id = R.id.convertT;
      TextView convertT = ViewBindings.findChildViewById(rootView, id);
      if (convertT == null) {
        break missingId;
      }

      id = R.id.cutter;
      ImageButton cutter = ViewBindings.findChildViewById(rootView, id);
      if (cutter == null) {
        break missingId;
      }

      id = R.id.cutterT;
      TextView cutterT = ViewBindings.findChildViewById(rootView, id);
      if (cutterT == null) {
        break missingId;
      }

      id = R.id.flip;
      ImageButton flip = ViewBindings.findChildViewById(rootView, id);
      if (flip == null) {
        break missingId;
      }

      id = R.id.flipT;
      TextView flipT = ViewBindings.findChildViewById(rootView, id);
      if (flipT == null) {
        break missingId;
      }

      id = R.id.gif;
      ImageButton gif = ViewBindings.findChildViewById(rootView, id);
      if (gif == null) {
        break missingId;
      }

      id = R.id.gifT;
      TextView gifT = ViewBindings.findChildViewById(rootView, id);
      if (gifT == null) {
        break missingId;
      }

      id = R.id.grab;
      ImageButton grab = ViewBindings.findChildViewById(rootView, id);
      if (grab == null) {
        break missingId;
      }

      id = R.id.grabT;
      TextView grabT = ViewBindings.findChildViewById(rootView, id);
      if (grabT == null) {
        break missingId;
      }

      id = R.id.headphone;
      ImageButton headphone = ViewBindings.findChildViewById(rootView, id);
      if (headphone == null) {
        break missingId;
      }

      id = R.id.headphoneT;
      TextView headphoneT = ViewBindings.findChildViewById(rootView, id);
      if (headphoneT == null) {
        break missingId;
      }

      id = R.id.multimedia;
      ImageButton multimedia = ViewBindings.findChildViewById(rootView, id);
      if (multimedia == null) {
        break missingId;
      }

      id = R.id.multimediaT;
      TextView multimediaT = ViewBindings.findChildViewById(rootView, id);
      if (multimediaT == null) {
        break missingId;
      }

      id = R.id.resize;
      ImageButton resize = ViewBindings.findChildViewById(rootView, id);
      if (resize == null) {
        break missingId;
      }

      id = R.id.resizeT;
      TextView resizeT = ViewBindings.findChildViewById(rootView, id);
      if (resizeT == null) {
        break missingId;
      }

      id = R.id.videoaudio;
      ImageButton videoaudio = ViewBindings.findChildViewById(rootView, id);
      if (videoaudio == null) {
        break missingId;
      }

      id = R.id.videoaudioT;
      TextView videoaudioT = ViewBindings.findChildViewById(rootView, id);
      if (videoaudioT == null) {
        break missingId;
      }

      // The cast runs only after all eighteen lookups succeed. A root of another type that has
      // every child therefore ends in a ClassCastException rather than the message below.
      return new ActivityMainBinding((LinearLayout) rootView, convert, convertT, cutter, cutterT,
          flip, flipT, gif, gifT, grab, grabT, headphone, headphoneT, multimedia, multimediaT,
          resize, resizeT, videoaudio, videoaudioT);
    }
    // getResourceName turns the int id into its package:type/entry name, so a missing convertT
    // gives a message ending in :id/convertT.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
