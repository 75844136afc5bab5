// Stand-in for the streaming library's ConnectChecker (no registry here serves the library):
// the callbacks that a stream sends about its connection.
package com.pedro.common;

public interface ConnectChecker {
  void onConnectionStarted(String url);

  void onConnectionSuccess();

  void onConnectionFailed(String reason);

  void onNewBitrate(long bitrate);

  void onDisconnect();

  void onAuthError();

  void onAuthSuccess();
}
