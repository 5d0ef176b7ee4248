// Plain stand-in for the RTC media server that the host's requests go to: it answers every request
// with 200, the request's body bytes as they came (gzipped ones stay gzipped) and an alt-svc header.
// Run: java stubs/server/MediaServer.java 8090
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class MediaServer {
  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body.length + " bytes");
      exchange.getResponseHeaders().add("alt-svc", "h3=\":" + port + "\"");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.out.println("media server stand-in on http://127.0.0.1:" + port);
  }
}
