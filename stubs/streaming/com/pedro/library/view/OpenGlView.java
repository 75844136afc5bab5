// Stand-in for the streaming library's OpenGlView: a plain SurfaceView that a layout can hold and
// that the camera preview is meant to draw on (the camera is a device, so it stays empty here).
package com.pedro.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class OpenGlView extends SurfaceView {
  public OpenGlView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
