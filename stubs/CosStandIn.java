// A stand-in for the Tencent Cloud COS server, for running and testing this back end where COS
// can't be reached; not the real service. It keeps objects in memory by key (the request path)
// while it runs: PUT stores the body and answers its hex MD5 in quotes as the ETag, GET answers
// the stored bytes or 404, DELETE removes the key and answers 204. It listens on 127.0.0.1 only.
// Start: java stubs/CosStandIn.java PORT
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CosStandIn {
    public static void main(String[] args) throws Exception {
        Map<String, byte[]> objects = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String key = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer = null;
            int status = 204;
            switch (exchange.getRequestMethod()) {
                case "PUT":
                    objects.put(key, body);
                    exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                    status = 200;
                    break;
                case "DELETE":
                    objects.remove(key);
                    break;
                case "GET":
                    answer = objects.get(key);
                    status = answer == null ? 404 : 200;
                    break;
                default:
                    status = 405;
            }
            exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
            if (answer != null) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
    }

    private static String md5(byte[] body) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
