/*
 * Stand-in for the balance sharing web service that RESTfulUtil talks to, and for the chart
 * service that draws the QR codes of getQRCodeUrl: neither server can be reached here. It runs on
 * 127.0.0.1 at a free port and keeps the games in memory.
 *
 *   ?action=update (no id)        new game record; answers its id
 *   ?action=update&id=ID          sets playerBalance1..6, appends tradeHistory; answers 1, or 0
 *   ?action=updateHistory&id=ID   appends tradeHistory; answers 1, or 0
 *   ?id=ID&playerId=N&dollarSign=S&separator=C   HTML page of player N (from 1) and the history
 *   ?chs=WxH&cht=qr&chl=TEXT      PNG QR code of TEXT, W by H pixels
 */
package gameservice;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class GameService {

    private static class Game {
        final String[] names = new String[6];
        final double[] balances = new double[6];
        final StringBuilder history = new StringBuilder();
    }

    private final List<Game> games = new ArrayList<Game>();
    private final HttpServer server;

    /** Starts the service on 127.0.0.1 at a free port. */
    public GameService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String contentType = "text/plain; charset=utf-8";
        byte[] body;
        try {
            if ("qr".equals(q.get("cht"))) {
                contentType = "image/png";
                body = qrCode(q.get("chl"), q.get("chs"));
            } else {
                String answer;
                synchronized (games) {
                    answer = answer(q);
                }
                if (answer.startsWith("<")) {
                    contentType = "text/html; charset=utf-8";
                }
                body = answer.getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException | WriterException e) {
            body = ("error: " + e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> q) {
        String action = q.get("action");
        if ("update".equals(action) && !q.containsKey("id")) {
            Game game = new Game();
            for (int i = 0; i < 6; i++) {
                game.names[i] = q.get("playerName" + (i + 1));
                game.balances[i] = Double.parseDouble(q.get("playerBalance" + (i + 1)));
            }
            games.add(game);
            return String.valueOf(games.size());
        }
        Game game = game(q.get("id"));
        if (action == null) {
            return game == null ? "error: unknown game" : page(game, Integer.parseInt(q.get("playerId")) - 1,
                    q.get("dollarSign"), q.get("separator"));
        }
        if (game == null) {
            return "0";
        }
        if ("update".equals(action)) {
            for (int i = 0; i < 6; i++) {
                game.balances[i] = Double.parseDouble(q.get("playerBalance" + (i + 1)));
            }
        }
        game.history.append(q.get("tradeHistory"));
        return "1";
    }

    private Game game(String id) {
        try {
            return games.get(Integer.parseInt(id) - 1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String page(Game game, int player, String dollarSign, String separator) {
        String balance = dollarSign + String.format(Locale.US, "%.2f", game.balances[player]).replace(".", separator);
        return "<html><body><h1>" + game.names[player] + "</h1><p>" + balance + "</p><pre>"
                + game.history + "</pre></body></html>";
    }

    private static byte[] qrCode(String text, String size) throws WriterException, IOException {
        String[] wh = size.split("x");
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE,
                Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }
}
