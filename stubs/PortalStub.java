/*
 * Stand-in for the online card portal that the MIDlet calls; the portal itself can't be had here.
 * A plain JDK program: java stubs/PortalStub.java <port, 0 for any free one> <data file>
 * It serves the four requests the app sends, in the '^'-separated replies the app parses, and works
 * each reply out from its data file and from the log-ins and uploads of this run. It listens on
 * this machine only; the emulator reaches it as its HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class PortalStub {

    /** user name: password, standing (ok, noverify or barred) */
    private final Map<String, String[]> users = new HashMap<>();
    /** server id: the card's fields in the order of tags 10, 11 and 13 to 26 of a card block */
    private final Map<String, String[]> cards = new HashMap<>();
    /** upper-case code: server id, owner ("" for nobody) */
    private final Map<String, String[]> codes = new LinkedHashMap<>();
    /** session key: user name */
    private final Map<String, String> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        PortalStub portal = new PortalStub();
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("user")) {
                portal.users.put(f[1], new String[] { f[2], f[3] });
            } else if (f[0].equals("card")) {
                portal.cards.put(f[1], Arrays.copyOfRange(f, 1, f.length));
            } else if (f[0].equals("code")) {
                portal.codes.put(f[1].toUpperCase(), new String[] { f[2], f[3] });
            }
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", portal::handle);
        server.start();
        System.out.println("Portal stand-in listening on port " + server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String com = q.getOrDefault("com", "");
        byte[] reply;
        if (path.endsWith("/AuthTerminal.aspx") && com.equals("mobilelogin")) {
            reply = login(q.get("UserName"), q.get("Password"));
        } else if (path.endsWith("/ProductTerminal.aspx") && com.equals("MobileVerifyCode")) {
            reply = verify(q.get("Code"), sessions.get(q.get("PlayerKey")), q);
        } else if (path.endsWith("/ProductTerminal.aspx") && com.equals("MobileGetVersion")) {
            reply = version(q.get("Version"), sessions.get(q.get("PlayerKey")), q);
        } else if (path.endsWith("/CardUploadTerminal.aspx") && com.equals("MobileUpload")) {
            reply = upload(q.get("CardCode"), sessions.get(q.get("MobileKey")));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** 23^ no such user, 24^ wrong password, else 12^key^ and the user's cards by title, then %. */
    private byte[] login(String name, String password) {
        String[] user = users.get(name);
        if (user == null) {
            return text("23^");
        }
        if (!user[0].equals(password)) {
            return text("24^");
        }
        String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.put(key, name);
        List<String[]> owned = new ArrayList<>();
        for (Map.Entry<String, String[]> code : codes.entrySet()) {
            if (code.getValue()[1].equals(name)) {
                String[] card = cards.get(code.getValue()[0]);
                owned.add(new String[] { card[0], card[1], card[2], code.getKey() });
            }
        }
        owned.sort((a, b) -> a[1].compareTo(b[1]));
        StringBuilder sb = new StringBuilder("12^").append(key).append('^');
        for (String[] card : owned) {
            sb.append(String.join("^", card)).append('^');
        }
        return text(sb.append('%').toString());
    }

    /** 53^ unknown session or code, 54^/55^ barred user, else 51^/52^/50^ (other, self, nobody) and the card. */
    private byte[] verify(String code, String user, Map<String, String> q) throws IOException {
        String[] entry = code == null ? null : codes.get(code.toUpperCase());
        if (user == null || entry == null) {
            return text("53^");
        }
        String standing = users.get(user)[1];
        if (standing.equals("noverify")) {
            return text("54^");
        }
        if (standing.equals("barred")) {
            return text("55^");
        }
        String status = entry[1].isEmpty() ? "50^" : entry[1].equals(user) ? "52^" : "51^";
        return cardBlock(status, cards.get(entry[0]), code.toUpperCase(), q);
    }

    /** 70^ and the card with a code of it that the user owns; 71^ for an unknown session or card. */
    private byte[] version(String serverId, String user, Map<String, String> q) throws IOException {
        if (user != null && serverId != null) {
            for (Map.Entry<String, String[]> code : codes.entrySet()) {
                if (code.getValue()[0].equals(serverId) && code.getValue()[1].equals(user)) {
                    return cardBlock("70^", cards.get(serverId), code.getKey(), q);
                }
            }
        }
        return text("71^");
    }

    /** Gives a free code to the session's user for as long as this runs: 60^, else 61^. */
    private byte[] upload(String code, String user) {
        String[] entry = code == null ? null : codes.get(code.toUpperCase());
        if (user == null || entry == null || !entry[1].isEmpty()) {
            return text("61^");
        }
        entry[1] = user;
        return text("60^");
    }

    /** status, tag^value^ for tags 10 to 26, %, the picture's length, ^ and a blank Width x Height PNG */
    private byte[] cardBlock(String status, String[] card, String code, Map<String, String> q) throws IOException {
        // the card's fields with the code of this reply put in as tag 12
        List<String> values = new ArrayList<>(Arrays.asList(card));
        values.add(2, code);
        StringBuilder sb = new StringBuilder(status);
        for (int i = 0; i < values.size(); i++) {
            sb.append(10 + i).append('^').append(values.get(i)).append('^');
        }
        BufferedImage picture = new BufferedImage(Math.max(1, Integer.parseInt(q.getOrDefault("Width", "1"))),
                Math.max(1, Integer.parseInt(q.getOrDefault("Height", "1"))), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(0x50, 0x60, 0x70));
        g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(text(sb.append('%').append(png.size()).append('^').toString()));
        png.writeTo(out);
        return out.toByteArray();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
