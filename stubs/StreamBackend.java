// Stand-in for the stream backend, which can't be had here: plain HTTP on 127.0.0.1 with the JSON
// fields that ServerApi reads and writes, and a UDP port per started key as the SRT ingest.
// Run: java stubs/StreamBackend.java PORT KEY...  (only the given keys may start a stream)
import com.sun.net.httpserver.HttpServer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamBackend {
  private static final Pattern KEY = Pattern.compile("\"stream_key\"\\s*:\\s*\"([^\"]*)\"");
  private static final Map<String, DatagramSocket> ingests = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    List<String> keys = List.of(args).subList(1, args.length);
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    http.createContext("/api/stream/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      Matcher m = KEY.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String key = m.find() ? m.group(1) : "";
      System.out.println(exchange.getRequestMethod() + " " + path + " " + key);
      String reply = "{\"ok\":true}";
      if (path.equals("/api/stream/start")) {
        reply = keys.contains(key) ? start(key) : "{\"ok\":false,\"error\":\"unknown stream key\"}";
      } else if (path.equals("/api/stream/heartbeat")) {
        System.out.println("heartbeat " + key);
      } else if (path.equals("/api/stream/stop")) {
        DatagramSocket ingest = ingests.remove(key);
        if (ingest != null) ingest.close();
        System.out.println("stopped " + key);
      } else {
        reply = "{\"ok\":false,\"error\":\"unknown path\"}";
      }
      byte[] out = reply.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, out.length);
      exchange.getResponseBody().write(out);
      exchange.close();
    });
    http.start();
    System.out.println("listening on 127.0.0.1:" + args[0]);
  }

  /** Opens the key's ingest port, which answers every datagram and prints what it got. */
  private static String start(String key) throws java.io.IOException {
    DatagramSocket ingest = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    DatagramSocket old = ingests.put(key, ingest);
    if (old != null) old.close();
    new Thread(() -> {
      byte[] buf = new byte[1024];
      try {
        while (true) {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          ingest.receive(p);
          System.out.println("srt " + key + ": " + new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
          ingest.send(new DatagramPacket(new byte[] {'o', 'k'}, 2, p.getSocketAddress()));
        }
      } catch (java.io.IOException closed) {
        // stopped
      }
    }).start();
    return "{\"ok\":true,\"srt_port\":" + ingest.getLocalPort() + ",\"server_ip\":\"127.0.0.1\"}";
  }
}
