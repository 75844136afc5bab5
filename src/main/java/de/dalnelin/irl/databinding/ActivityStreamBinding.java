/*
 * Gives typed access to the activity_stream layout: a FrameLayout root holding an OpenGlView, two
 * text views, five buttons and a LinearLayout called brbOverlay. Either inflate overload inflates
 * the layout without attaching it, adds the root to the parent when asked, then calls bind. bind
 * searches for every child by id and builds the object only once all nine are found. Any missing
 * view ends in a NullPointerException naming that view's resource, and a root that is not a
 * FrameLayout makes the cast in bind throw ClassCastException. The fields are final and set once
 * in the private constructor, so each binding stays tied to the view tree it was bound to.
 */
package de.dalnelin.irl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pedro.library.view.OpenGlView;

import de.dalnelin.irl.R;

public final class ActivityStreamBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it with its FrameLayout type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout brbOverlay;

  @NonNull
  public final Button btnBrb;

  @NonNull
  public final Button btnCam;

  @NonNull
  public final Button btnGoLive;

  @NonNull
  public final Button btnMute;

  @NonNull
  public final Button btnStop;

  /**
   * The view found under R.id.glView is cast to OpenGlView when assigned in bind, so any other
   * view type under that id makes bind throw ClassCastException.
   */
  @NonNull
  public final OpenGlView glView;

  @NonNull
  public final TextView tvBitrate;

  @NonNull
  public final TextView tvStatus;

  private ActivityStreamBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout brbOverlay,
      @NonNull Button btnBrb, @NonNull Button btnCam, @NonNull Button btnGoLive,
      @NonNull Button btnMute, @NonNull Button btnStop, @NonNull OpenGlView glView,
      @NonNull TextView tvBitrate, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.brbOverlay = brbOverlay;
    this.btnBrb = btnBrb;
    this.btnCam = btnCam;
    this.btnGoLive = btnGoLive;
    this.btnMute = btnMute;
    this.btnStop = btnStop;
    this.glView = glView;
    this.tvBitrate = tvBitrate;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStreamBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStreamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; when attachToParent is true, parent must be non-null because
    // addView is called on it.
    View root = inflater.inflate(R.layout.activity_stream, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStreamBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // The nine lookups run in field order, and each one sets id before searching. If btnGoLive is
    // absent, the block exits with id equal to R.id.btnGoLive, and btnMute, btnStop, glView and
    // both text views are never searched.
    missingId: {
      id = R.id.brbOverlay;
      LinearLayout brbOverlay = ViewBindings.findChildViewById(rootView, id);
      if (brbOverlay == null) {
        break missingId;
      }

      id = R.id.btnBrb;
      Button btnBrb = ViewBindings.findChildViewById(rootView, id);
      if (btnBrb == null) {
        break missingId;
      }

      id = R.id.btnCam;
      Button btnCam = ViewBindings.findChildViewById(rootView, id);
      if (btnCam == null) {
        break missingId;
      }

      id = R.id.btnGoLive;
      Button btnGoLive = ViewBindings.findChildViewById(rootView, id);
      if (btnGoLive == null) {
        break missingId;
      }

      id = R.id.btnMute;
      Button btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btnStop;
      Button btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.glView;
      OpenGlView glView = ViewBindings.findChildViewById(rootView, id);
      if (glView == null) {
        break missingId;
      }

      id = R.id.tvBitrate;
      TextView tvBitrate = ViewBindings.findChildViewById(rootView, id);
      if (tvBitrate == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Reached only when all nine lookups return non-null, so every field is set; the root is
      // cast to FrameLayout to match getRoot.
      return new ActivityStreamBinding((FrameLayout) rootView, brbOverlay, btnBrb, btnCam,
          btnGoLive, btnMute, btnStop, glView, tvBitrate, tvStatus);
    }
    // getResourceName gives the id's full name in package:type/entry form, so the message shows
    // which view was missing rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
