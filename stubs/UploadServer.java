// Stand-in for the upload service and Sentry's server: java stubs/UploadServer.java <port> <folder>
// Listens on 127.0.0.1 and stores each request's body as <folder>/<path> (a path ending in "/", as Sentry's
// envelopes do, gets a new file each time), answering with what it stored.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

public final class UploadServer {

  public static void main(String[] args) throws IOException {
    Path root = Path.of(args[1]).toAbsolutePath();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    // Every request is stored and answered with 200 without the method or headers being checked,
    // so any DSN key is accepted, unlike Sentry, which rejects a key it does not know.
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath().substring(1);
      Path target = root.resolve(path.endsWith("/") || path.isEmpty() ? path + System.nanoTime() : path);
      InputStream body = exchange.getRequestBody();
      if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
        body = new GZIPInputStream(body);
      }
      Files.createDirectories(target.getParent());
      Files.write(target, body.readAllBytes());
      String stored = String.format("stored %s (%d bytes)", root.relativize(target), Files.size(target));
      System.out.println(stored);
      byte[] answer = stored.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    System.out.printf("listening on http://127.0.0.1:%d, storing under %s%n", server.getAddress().getPort(), root);
  }
}
