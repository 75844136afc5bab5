// Stand-in for the streaming library's SrtCamera2. Camera and encoders are a device, so preview and
// preparing only keep their settings; the stream is a plain UDP sender: once a second it sends a
// datagram saying what it streams to the host and port of the srt:// url and awaits a reply.
package com.pedro.library.srt;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.view.OpenGlView;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class SrtCamera2 {
  private final ConnectChecker connectChecker;
  private CameraHelper.Facing facing = CameraHelper.Facing.BACK;
  private volatile boolean audio = true;
  private int width;
  private int height;
  private int fps;
  private int bitrate;
  private volatile Sender sender;

  public SrtCamera2(OpenGlView view, ConnectChecker connectChecker) {
    this.connectChecker = connectChecker;
  }

  public void startPreview(CameraHelper.Facing facing) {
    this.facing = facing;
  }

  /**
   * Does nothing in this stub, whereas the library's stopPreview stops the camera preview.
   */
  public void stopPreview() {}

  public void switchCamera() {
    facing = facing == CameraHelper.Facing.BACK ? CameraHelper.Facing.FRONT : CameraHelper.Facing.BACK;
  }

  /**
   * Always true in this stub, whereas the library's prepareAudio sets up the microphone encoder
   * and returns false when it fails.
   */
  public boolean prepareAudio() {
    return true;
  }

  public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation) {
    if (width <= 0 || height <= 0 || fps <= 0 || bitrate <= 0) return false;
    this.width = width;
    this.height = height;
    this.fps = fps;
    this.bitrate = bitrate;
    return true;
  }

  public void enableAudio() {
    audio = true;
  }

  public void disableAudio() {
    audio = false;
  }

  public boolean isStreaming() {
    return sender != null;
  }

  public void startStream(String url) {
    Sender s = new Sender(url);
    sender = s;
    connectChecker.onConnectionStarted(url);
    s.start();
  }

  public void stopStream() {
    Sender s = sender;
    sender = null;
    if (s != null && s.end()) connectChecker.onDisconnect();
  }

  private final class Sender extends Thread {
    private final String url;
    private volatile DatagramSocket socket;
    private volatile boolean connected;

    Sender(String url) {
      super("srt-sender");
      this.url = url;
    }

    /** Ends the stream; true if it had been connected. */
    boolean end() {
      DatagramSocket s = socket;
      if (s != null) s.close();
      interrupt();
      return connected;
    }

    @Override
    public void run() {
      try {
        URI uri = new URI(url);
        if (!"srt".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 0) {
          throw new IllegalArgumentException("Endpoint malformed: " + url);
        }
        InetSocketAddress to = new InetSocketAddress(uri.getHost(), uri.getPort());
        socket = new DatagramSocket();
        socket.setSoTimeout(2000);
        while (sender == this) {
          byte[] out = String.format("%dx%d %dfps %dbps audio=%s facing=%s", width, height, fps,
              bitrate, audio ? "on" : "off", facing).getBytes(StandardCharsets.UTF_8);
          socket.send(new DatagramPacket(out, out.length, to));
          socket.receive(new DatagramPacket(new byte[512], 512));
          if (!connected) {
            connected = true;
            connectChecker.onConnectionSuccess();
            connectChecker.onNewBitrate(bitrate);
          }
          Thread.sleep(1000);
        }
      } catch (Exception e) {
        if (sender == this) {
          connectChecker.onConnectionFailed(e instanceof SocketTimeoutException
              ? "No response from server" : String.valueOf(e.getMessage()));
        }
      } finally {
        if (socket != null) socket.close();
      }
    }
  }
}
