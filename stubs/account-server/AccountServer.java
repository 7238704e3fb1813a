// Stand-in for the app's account server (its backend), JDK only, on loopback.
// Run: java stubs/account-server/AccountServer.java [port] [data file]
// (port 8360 and stubs/account-server/accounts.properties unless given).
//   GET /config                              the remote config: {"vpnSetting": {...}}
//   GET /auth?username=&password=&imei=      {"auth": "correct", "servers": [...]} or {"auth": "<why not>"}
//   GET /auth?username=                      the account's expiry date as plain text; empty for an unknown user
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class AccountServer {
   private AccountServer() {
   }

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8360;
      Path data = Path.of(args.length > 1 ? args[1] : "stubs/account-server/accounts.properties");
      HttpServer server = start(port, data);
      System.out.println("Account server on http://localhost:" + server.getAddress().getPort() + "/config");
   }

   /** Starts the server on loopback; port 0 takes a free one. */
   public static HttpServer start(int port, Path data) throws IOException {
      Properties props = new Properties();
      try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
         props.load(reader);
      }
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      String authUrl = "http://localhost:" + server.getAddress().getPort() + "/auth";
      server.createContext("/config", exchange -> {
         StringBuilder setting = new StringBuilder("{");
         for (String key : new String[] {"port", "password", "encryption", "expireDate", "ipv6", "udp_relay", "profileName"}) {
            setting.append(quote(key)).append(':').append(quote(props.getProperty("config." + key, ""))).append(',');
         }
         setting.append(quote("authURL")).append(':').append(quote(authUrl)).append('}');
         send(exchange, "application/json", "{\"vpnSetting\":" + setting + "}");
      });
      server.createContext("/auth", exchange -> {
         Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
         String username = query.getOrDefault("username", "");
         String password = props.getProperty("account." + username + ".password");
         if (!query.containsKey("password")) {
            send(exchange, "text/plain", password == null ? "" : props.getProperty("account." + username + ".expire", ""));
         } else if (password == null) {
            send(exchange, "application/json", "{\"auth\":\"Unknown user\"}");
         } else if (!password.equals(query.get("password"))) {
            send(exchange, "application/json", "{\"auth\":\"Wrong password\"}");
         } else {
            StringBuilder servers = new StringBuilder("[");
            for (String id : props.getProperty("servers", "").split(",")) {
               if (id.isBlank()) continue;
               if (servers.length() > 1) servers.append(',');
               servers.append("{\"id\":").append(quote(id.trim()));
               for (String field : new String[] {"location", "ip", "icon"}) {
                  servers.append(',').append(quote(field)).append(':').append(quote(props.getProperty("server." + id.trim() + "." + field, "")));
               }
               servers.append('}');
            }
            send(exchange, "application/json", "{\"auth\":\"correct\",\"servers\":" + servers + "]}");
         }
      });
      server.start();
      return server;
   }

   private static Map<String, String> query(String raw) {
      Map<String, String> query = new HashMap<>();
      if (raw == null) return query;
      for (String pair : raw.split("&")) {
         int eq = pair.indexOf('=');
         String key = eq < 0 ? pair : pair.substring(0, eq);
         String value = eq < 0 ? "" : pair.substring(eq + 1);
         query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
      return query;
   }

   private static String quote(String text) {
      StringBuilder out = new StringBuilder("\"");
      for (char ch : text.toCharArray()) {
         if (ch == '"' || ch == '\\') out.append('\\').append(ch);
         else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
         else out.append(ch);
      }
      return out.append('"').toString();
   }

   private static void send(HttpExchange exchange, String type, String body) throws IOException {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
      exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(bytes);
      }
   }
}
