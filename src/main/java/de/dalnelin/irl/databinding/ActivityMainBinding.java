/*
 * Gives typed references to the activity_main layout's start button, stream-key text field and two
 * spinners, held in final fields set once by the private constructor. Both inflate overloads
 * inflate the layout and pass the root to bind, which looks up each required child by id and
 * builds the object only when all four are found. A missing view ends in a NullPointerException
 * naming it, and a root that is not a ScrollView makes the cast in bind throw ClassCastException.
 */
package de.dalnelin.irl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.dalnelin.irl.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final EditText etStreamKey;

  @NonNull
  public final Spinner spinnerBitrate;

  @NonNull
  public final Spinner spinnerRes;

  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnStart,
      @NonNull EditText etStreamKey, @NonNull Spinner spinnerBitrate,
      @NonNull Spinner spinnerRes) {
    this.rootView = rootView;
    this.btnStart = btnStart;
    this.etStreamKey = etStreamKey;
    this.spinnerBitrate = spinnerBitrate;
    this.spinnerRes = spinnerRes;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and false, so the root is inflated without a parent's layout params and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so addView below is the only attach step; parent must be non-null
    // when attachToParent is true, or addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Each lookup sets id before searching, so a break leaves id at the first missing view; if
    // etStreamKey is absent, id ends as R.id.etStreamKey and the spinners are never searched.
    missingId: {
      id = R.id.btnStart;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.etStreamKey;
      EditText etStreamKey = ViewBindings.findChildViewById(rootView, id);
      if (etStreamKey == null) {
        break missingId;
      }

      id = R.id.spinnerBitrate;
      Spinner spinnerBitrate = ViewBindings.findChildViewById(rootView, id);
      if (spinnerBitrate == null) {
        break missingId;
      }

      id = R.id.spinnerRes;
      Spinner spinnerRes = ViewBindings.findChildViewById(rootView, id);
      if (spinnerRes == null) {
        break missingId;
      }

      return new ActivityMainBinding((ScrollView) rootView, btnStart, etStreamKey, spinnerBitrate,
          spinnerRes);
    }
    // Turns the numeric id into its resource name for the message, so the caller gets an exception
    // instead of a null binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
