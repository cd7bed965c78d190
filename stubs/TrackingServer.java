// Stand-in for the tracking server that HOST_URL names: it checks the token and prints the rows
// that NewTrackingService posts. Run as: java stubs/TrackingServer.java PORT TOKEN
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TrackingServer {
    public static void main(String[] args) throws IOException {
        String token = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
            } else if (auth == null || auth.isEmpty()) {
                status = error(exchange, "missing_token");
            } else if (!auth.equals(token)) {
                status = error(exchange, "verification_failed");
            } else {
                for (String row : stringParam(body).split("\n")) {
                    if (!row.isEmpty()) {
                        System.out.println(row);
                    }
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Tracking server on http://127.0.0.1:" + args[0] + "/track");
    }

    private static int error(HttpExchange exchange, String errorDet) {
        exchange.getResponseHeaders().add("ErrorDet", errorDet);
        System.out.println("refused: " + errorDet);
        return 401;
    }

    /** The JSON string value of "string_param" in the body, its escapes decoded. */
    private static String stringParam(String json) {
        int i = json.indexOf("\"string_param\"");
        if (i < 0) {
            return "";
        }
        i = json.indexOf('"', json.indexOf(':', i)) + 1;
        StringBuilder value = new StringBuilder();
        for (char c; (c = json.charAt(i)) != '"'; i++) {
            if (c == '\\') {
                c = json.charAt(++i);
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u': c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16); i += 4; break;
                    default: break;
                }
            }
            value.append(c);
        }
        return value.toString();
    }
}
