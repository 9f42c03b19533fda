/*
 * Stand-in for the central control server, which commands other machines and can't be had here.
 * Run: java stubs/CentralServer.java PORT USER PASSWORD
 * It listens on 127.0.0.1 only: GET / answers a plain page, POST /login_web/ checks the multipart
 * fields username and password, and UDP port 6666 answers "Find ServerConfig" with its address and port.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CentralServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> reply(exchange, "GET " + exchange.getRequestURI(),
                "<html><body><h1>Central control server (stand-in)</h1></body></html>"));
        http.createContext("/login_web/", exchange -> {
            Map<String, String> form = fields(exchange);
            String result = !form.containsKey("username") || !form.containsKey("password") ? "missing username or password"
                    : form.get("username").equals(args[1]) && form.get("password").equals(args[2]) ? "success"
                    : "wrong username or password";
            reply(exchange, "POST /login_web/ as " + form.get("username"), "{\"result\":\"" + result + "\"}");
        });
        http.start();
        System.out.println("HTTP on 127.0.0.1:" + port + ", discovery on UDP 6666");
        try (DatagramSocket udp = new DatagramSocket(6666)) {
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                udp.receive(dp);
                String got = new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8);
                if (!got.equals("Find ServerConfig")) {
                    System.out.println("UDP from " + dp.getSocketAddress() + ": '" + got + "', no answer");
                    continue;
                }
                byte[] ip = InetAddress.getByName("127.0.0.1").getAddress();
                byte[] answer = {ip[0], ip[1], ip[2], ip[3], (byte) (port >> 8), (byte) port};
                udp.send(new DatagramPacket(answer, answer.length, dp.getSocketAddress()));
                System.out.println("UDP from " + dp.getSocketAddress() + ": answered Find ServerConfig with 127.0.0.1:" + port);
            }
        }
    }

    /** The fields of a multipart/form-data body. */
    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        Matcher m = Pattern.compile("name=\"([^\"]*)\"[^\\n]*\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n(.*?)\\r?\\n--", Pattern.DOTALL).matcher(body);
        while (m.find()) {
            form.put(m.group(1), m.group(2));
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String got, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        System.out.println(got + " -> " + answer);
    }
}
