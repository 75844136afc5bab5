// Stand-in for the streaming library's CameraHelper: only the camera facings.
package com.pedro.encoder.input.video;

public class CameraHelper {
  public enum Facing { BACK, FRONT }
}
