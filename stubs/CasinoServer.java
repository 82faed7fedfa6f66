/*
 * Stand-in for the casino server (http://games.example/casino/) that the game's bank, jackpot and
 * ads talk to. It is not the real server, only a small one for trying and testing the game on
 * this machine: accounts, transfers and the jackpot live in memory and are gone when it stops.
 *
 * It answers as the HTTP proxy of the emulator's JVM, so the game's address stays as written:
 *     java stubs/CasinoServer.java PORT
 *     java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -cp "target/lib/*" org.microemu.app.Main ...
 *
 * Requests are GET http://games.example/casino/<l|st|b>/?<q>, with q the XXTEA and base64 wrapping
 * that CasinoFeed.buildQuery lays out; replies are numbers closed by '|' and texts closed by '~'.
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CasinoServer {
    static final long START_BALANCE = 5000, JACKPOT_START = 10000;
    static final int BANK_AD = 1, GAME_AD = 2;
    static final String AD_URL = "http://games.example/ads/";

    static class Account {
        String name, password, token;
        long online = START_BALANCE;
    }

    static class Transfer {
        Account account;
        String kind;
        long amount;
        boolean applied;
    }

    static final Map<String, Account> byName = new HashMap<>(), byToken = new HashMap<>();
    static final Map<Long, Transfer> transfers = new HashMap<>();
    static long jackpot = JACKPOT_START, nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", CasinoServer::serve);
        server.start();
        System.out.println("casino stand-in listening on 127.0.0.1:" + port);
    }

    static synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.startsWith("/ads/")) {
            body = adImage(path.contains("bank") ? 0x2e7d32 : 0xc62828);
        } else {
            String[] parts = path.split("/");
            String endpoint = parts.length > 2 ? parts[2] : "";
            String payload = "", reply;
            try {
                payload = unwrap(exchange.getRequestURI().getRawQuery());
                Map<String, String> q = params(payload);
                reply = endpoint.equals("l") ? login(q) : endpoint.equals("b") ? bank(q)
                        : endpoint.equals("st") ? stats(q) : "9|UNKNOWN REQUEST.~";
            } catch (RuntimeException e) {
                reply = "9|BAD REQUEST.~";
            }
            System.out.println(endpoint + " " + payload + " -> " + reply);
            body = reply.getBytes(StandardCharsets.ISO_8859_1);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String login(Map<String, String> q) {
        String name = q.getOrDefault("sn", ""), password = q.getOrDefault("pw", "");
        if (name.isEmpty())
            return "1|PLEASE LOG IN WITH YOUR SCREEN NAME AND PASSWORD.~";
        Account account = byName.get(name);
        if (account == null) {
            account = new Account();
            account.name = name;
            account.password = password;
            account.token = "u" + nextId++;
            byName.put(name, account);
            byToken.put(account.token, account);
        } else if (!account.password.equals(password)) {
            return "2|WRONG PASSWORD FOR " + name + ".~";
        }
        return "0|" + account.name + "~" + account.token + "~";
    }

    static String bank(Map<String, String> q) {
        Account account = byToken.get(q.get("ut"));
        if (account == null)
            return "3|PLEASE LOG IN AGAIN.~";
        String action = q.getOrDefault("ac", "");
        if (action.equals("b"))
            return "0|" + account.online + "|" + jackpot + "|";
        if (action.equals("w") || action.equals("d")) {
            long amount = Long.parseLong(q.get("am"));
            if (amount <= 0 || action.equals("w") && amount > account.online)
                return "4|NOT ENOUGH MONEY IN YOUR ONLINE BANK.~";
            Transfer transfer = new Transfer();
            transfer.account = account;
            transfer.kind = action;
            transfer.amount = amount;
            long id = nextId++;
            transfers.put(id, transfer);
            return "0|" + amount + "|" + id + "|";
        }
        if (action.equals("c")) {
            Transfer transfer = transfers.get(Long.parseLong(q.get("id")));
            if (transfer == null || transfer.applied || transfer.account != account)
                return "5|NO SUCH TRANSFER.~";
            transfer.applied = true;
            account.online += transfer.kind.equals("w") ? -transfer.amount : transfer.amount;
            return "0|" + transfer.amount + "|" + account.online + "|" + jackpot + "|" + transfer.kind + "~";
        }
        return "9|UNKNOWN REQUEST.~";
    }

    static String stats(Map<String, String> q) {
        Account account = byToken.get(q.get("ut"));
        if (account == null)
            return "3|PLEASE LOG IN AGAIN.~";
        // the fourth st field is the total bet since the last report
        String[] st = q.getOrDefault("st", "").split("\\|", -1);
        if (st.length > 3 && !st[3].isEmpty())
            jackpot += Long.parseLong(st[3]);
        long amount = jackpot;
        if ("y".equals(q.get("wp"))) {
            account.online += jackpot;
            jackpot = JACKPOT_START;
        }
        // ad= holds the bank ad's id first and the game ad's id fifth
        String[] ad = q.getOrDefault("ad", "").split("\\|", -1);
        boolean newBankAd = !String.valueOf(BANK_AD).equals(ad[0]);
        boolean newGameAd = ad.length < 5 || !String.valueOf(GAME_AD).equals(ad[4]);
        return "0|" + amount + "|" + (newBankAd ? BANK_AD + "|" : "") + (newGameAd ? GAME_AD + "|" : "")
                + (newBankAd ? "b~" + AD_URL + "bank.png~" : "") + (newGameAd ? "g~" + AD_URL + "game.png~" : "");
    }

    static byte[] adImage(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(150, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> params(String payload) {
        Map<String, String> q = new HashMap<>();
        for (String pair : payload.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return q;
    }

    // The key's four pieces stand around the base64 text, ahead of its '=' padding: the first two
    // and the third two before the text, the fourth two and the second two after it.
    static String unwrap(String query) {
        int end = query.length();
        while (end > 0 && query.charAt(end - 1) == '=')
            end--;
        String key = query.substring(0, 2) + query.substring(end - 2, end) + query.substring(2, 4)
                + query.substring(end - 4, end - 2);
        int[] v = ints(Base64.getDecoder().decode(query.substring(4, end - 4) + query.substring(end)));
        int[] k = ints((key + "        ").getBytes(StandardCharsets.ISO_8859_1));
        xxteaDecrypt(v, k);
        StringBuilder text = new StringBuilder();
        for (int word : v)
            for (int shift = 0; shift < 32; shift += 8)
                if ((word >>> shift & 255) != 0)
                    text.append((char) (word >>> shift & 255));
        return text.toString();
    }

    static int[] ints(byte[] bytes) {
        int[] words = new int[bytes.length / 4];
        for (int i = 0; i < words.length; i++)
            for (int b = 0; b < 4; b++)
                words[i] |= (bytes[4 * i + b] & 255) << 8 * b;
        return words;
    }

    static void xxteaDecrypt(int[] v, int[] k) {
        final int delta = 0x9e3779b9;
        int n = v.length;
        int sum = (6 + 52 / n) * delta;
        int y = v[0];
        while (sum != 0) {
            int e = sum >>> 2 & 3;
            for (int p = n - 1; p >= 0; p--) {
                int z = v[p > 0 ? p - 1 : n - 1];
                v[p] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
                y = v[p];
            }
            sum -= delta;
        }
    }
}
