// Stand-in for the forum server that ForumStore talks to: a small forum on the JDK's own HTTP server.
// Every answer is computed from a data file (see forum-data.txt beside it), read anew at each request.
// Start: java stubs/forumserver/ForumServer.java PORT DATA_FILE
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class ForumServer {
   private final Path data;
   private final Set<String> endedSessions = ConcurrentHashMap.newKeySet();

   private ForumServer(Path data) {
      this.data = data;
   }

   public static void main(String[] args) throws IOException {
      start(Integer.parseInt(args[0]), Path.of(args[1]));
      System.out.println("Forum server on http://localhost:" + args[0] + "/ serving " + args[1]);
   }

   /** Starts a server on the port (0 for a free one) in this process. */
   public static HttpServer start(int port, Path data) throws IOException {
      ForumServer forum = new ForumServer(data);
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
      server.createContext("/", forum::handle);
      server.start();
      return server;
   }

   private void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      String answer;
      int code = 200;
      try {
         if (path.startsWith("/avatars/")) {
            this.send(exchange, 200, "image/png", Files.readAllBytes(this.data.resolveSibling(path.substring(1))));
            return;
         }
         Forum forum = new Forum(Files.readAllLines(this.data));
         String cookie = cookie(exchange);
         String session = forum.sessions.containsKey(cookie) ? cookie : null;
         if (path.equals("/config")) {
            answer = object(forum.flags);
         } else if (path.equals("/user")) {
            String[] member = session == null ? null : forum.members.get(forum.sessions.get(session));
            answer = member == null ? "{\"signedIn\":false}" : "{\"signedIn\":true,\"user\":{\"userId\":" + member[1]
                  + ",\"userName\":" + quote(member[2]) + ",\"avatarUrl\":" + quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + member[3])
                  + ",\"restricted\":" + "1".equals(member[4]) + "}}";
         } else if (path.equals("/signout") && session != null) {
            this.endedSessions.add(session);
            answer = "{\"success\":true}";
         } else if (path.equals("/statistics")) {
            answer = "{\"success\":true,\"data\":" + object(forum.statistics()) + "}";
         } else {
            code = 404;
            answer = "{\"success\":false,\"message\":" + quote("The forum can't serve " + path) + "}";
         }
      } catch (IOException | RuntimeException e) {
         code = 500;
         answer = "{\"success\":false,\"message\":" + quote("The forum's data can't be read: " + e) + "}";
      }
      this.send(exchange, code, "application/json", answer.getBytes(StandardCharsets.UTF_8));
   }

   private static String cookie(HttpExchange exchange) {
      String header = exchange.getRequestHeaders().getFirst("Cookie");
      String value = header == null ? null : header.replaceFirst(".*session=([^;]*).*", "$1");
      return value == null ? "" : value;
   }

   private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(code, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }

   private static String quote(String text) {
      return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
   }

   private static String object(Map<String, ?> fields) {
      return fields.entrySet().stream().map(e -> quote(e.getKey()) + ":" + (e.getValue() instanceof String ? quote((String) e.getValue()) : e.getValue()))
            .collect(Collectors.joining(",", "{", "}"));
   }

   /** The forum as the data file gives it. */
   private final class Forum {
      final Map<String, String> flags = new TreeMap<>();
      final Map<String, String[]> members = new TreeMap<>();
      final Map<String, String> sessions = new TreeMap<>();
      final List<String[]> threads = new ArrayList<>();
      final List<String[]> posts = new ArrayList<>();
      Integer guests;

      Forum(List<String> lines) {
         for (String line : lines) {
            String[] f = line.trim().split("\\s+", line.startsWith("post") ? 4 : line.startsWith("thread") ? 3 : 0);
            switch (f[0]) {
               case "flag" -> this.flags.put(f[1], f[2]);
               case "member" -> this.members.put(f[1], f);
               case "session" -> {
                  if (!ForumServer.this.endedSessions.contains(f[1])) {
                     this.sessions.put(f[1], f[2]);
                  }
               }
               case "thread" -> this.threads.add(f);
               case "post" -> this.posts.add(f);
               case "guests" -> this.guests = Integer.parseInt(f[1]);
               default -> {
               }
            }
         }
      }

      /** The figures counted from the data; a figure whose records the data lacks is left out. */
      Map<String, Object> statistics() {
         Map<String, Object> figures = new TreeMap<>();
         if (!this.threads.isEmpty()) {
            figures.put("totalThreads", this.threads.size());
         }
         if (!this.posts.isEmpty()) {
            figures.put("totalPosts", this.posts.size());
         }
         if (!this.members.isEmpty()) {
            figures.put("totalMembers", this.members.size());
            Set<String> posters = new HashSet<>();
            this.posts.forEach(post -> posters.add(post[2]));
            posters.retainAll(this.members.keySet());
            figures.put("activeMembers", posters.size());
         }
         if (this.guests != null || !this.sessions.isEmpty()) {
            figures.put("totalOnline", this.sessions.size() + (this.guests == null ? 0 : this.guests));
         }
         if (this.guests != null) {
            figures.put("guestOnline", this.guests);
         }
         return figures;
      }
   }
}
