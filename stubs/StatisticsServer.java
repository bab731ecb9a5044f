/*
 * A stand-in for the game's statistics server, which can't be had here. It answers the two
 * requests that RewardFragment sends, from what each request asks. JDK only; it runs alone as
 *     java stubs/StatisticsServer.java PORT CODE...
 * on 127.0.0.1:PORT, and the arguments after the port are the valid gift codes.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StatisticsServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("statistics stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1:port, or on a free port for 0, with the valid codes. */
    public static HttpServer start(int port, String... codes) throws IOException {
        Set<String> valid = new HashSet<>(Arrays.asList(codes));
        Set<String> redeemed = new HashSet<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/player/", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String uid = query.getOrDefault("uid", "");
            String path = exchange.getRequestURI().getPath();
            if (!uid.matches("[0-9]+")) {
                reply(exchange, 404, "");
            } else if (path.equals("/player/simpleInfo")) {
                reply(exchange, 200, "{\"data\":{\"name\":\"玩家" + uid + "\",\"title\":\"忍者\"}}");
            } else if (path.equals("/player/giftCode")) {
                String code = query.getOrDefault("code", "");
                if (!valid.contains(code)) {
                    reply(exchange, 200, "{\"msg\":\"兑换码无效\"}");
                } else if (redeemed.add(uid + "\n" + code)) {
                    reply(exchange, 200, "{\"msg\":\"兑换成功\"}");
                } else {
                    reply(exchange, 200, "{\"msg\":\"已兑换过\"}");
                }
            } else {
                reply(exchange, 404, "");
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(rawQuery).split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
