/*
 * Covers sharing balances online. The @Before method ticks the sharing preference and routes
 * AsyncTask work to a paused executor, so no network call runs until the test calls runAll. The
 * tests point the static URLs in RESTfulUtil at a local GameService, at a port nothing listens on,
 * or at a stub server that answers "error". The share tab then shows a link and a QR code per
 * player, or a red connection problem. After a trade the player's page reflects the new balance
 * and history.
 */
package net.valdalia.monopolyebank;

import static net.valdalia.monopolyebank.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import gameservice.GameService;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void shareBalancesOnline() {
        // The override must be in place before any activity starts, so even the first upload lands
        // in the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        AppPreferenceActivity p = PreferenceTest.openPreferences();
        press(p, R.id.checkBox4);
        p.onBackPressed();
    }

    private void finishBackgroundWork() {
        // Background tasks run first; idling the main looper then delivers their results to the
        // screen.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The address of a port on this machine that nothing listens on. */
    private static String closedAddress() throws IOException {
        // Port 0 picks a free loopback port. Closing the socket on return leaves that port with no
        // listener, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + closed.getLocalPort();
        }
    }

    /** In a locale that writes decimal commas; the QR codes come in the background. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void shareTabLinksEachPlayerAndTradesReachTheirPage() throws Exception {
        GameService service = new GameService();
        try {
            RESTfulUtil.serviceURL = "http://127.0.0.1:" + service.port() + "/service.php";
            RESTfulUtil.chartURL = "http://127.0.0.1:" + service.port() + "/chart?";
            PlayActivity play = startGame("Ann", "Bob", "Cy");
            // Runs the initial uploads and QR requests against the local service.
            background.runAll();
            // The chart URL is switched before the main looper delivers the results, so any chart
            // request queued afterwards points at the closed port.
            RESTfulUtil.chartURL = closedAddress() + "/chart?";
            shadowOf(Looper.getMainLooper()).idle();

            LinearLayout tab = (LinearLayout) play.findViewById(R.id.playerBalanceURLTL);
            // One entry per player, in player order.
            assertEquals(3, tab.getChildCount());
            LinearLayout bob = (LinearLayout) tab.getChildAt(1);
            assertEquals("Bob", ((TextView) bob.getChildAt(0)).getText().toString());
            String link = ((TextView) bob.getChildAt(1)).getText().toString();
            // The link starts at the service URL with an id query and carries Bob's one-based
            // playerId=2.
            assertTrue(link, link.startsWith(RESTfulUtil.serviceURL + "?id=") && link.contains("&playerId=2&"));
            Bitmap qr = ((BitmapDrawable) ((ImageView) bob.getChildAt(2)).getDrawable()).getBitmap();
            assertEquals(400, qr.getWidth());
            // The QR code arrives as a 400 by 400 bitmap.
            assertEquals(400, qr.getHeight());

            press(play, R.id.key_5, R.id.key_0);
            // Banker gives Bob 50, so 1500 becomes 1550, and the queued update is sent by
            // finishBackgroundWork.
            trade(play, R.id.radioButton1, R.id.radioButton3);
            finishBackgroundWork();
            try (InputStream in = new URL(link).openStream()) {
                String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The page fetched from Bob's link lists his name, his new balance and the trade
                // as a tab-prefixed history line.
                assertTrue(page, page.contains("Bob") && page.contains("$1550.00") && page.contains("\tBanker gives Bob $50.00"));
            }
        } finally {
            // Stops the service even when an assertion fails.
            service.stop();
        }
    }

    @Test
    public void unreachableServiceShowsTheConnectionProblem() throws Exception {
        RESTfulUtil.serviceURL = closedAddress() + "/service.php";
        PlayActivity play = startGame("Ann", "Bob");
        finishBackgroundWork();

        // When the service cannot be reached, the tab holds a single red text instead of
        // per-player entries.
        TextView problem = (TextView) ((LinearLayout) play.findViewById(R.id.playerBalanceURLTL)).getChildAt(0);
        assertEquals(play.getString(R.string.connectionProblem), problem.getText().toString());
        assertEquals(Color.RED, problem.getCurrentTextColor());
    }

    @Test
    public void anErrorTextFromTheServiceIsAFailedUpdate() throws Exception {
        // Binding to port 0 gives a free port; the handler answers every path with status 200 and
        // the 5-byte body "error".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("error".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            RESTfulUtil.serviceURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/service.php";
            // Called directly on the test thread, update returns false for an "error" body even
            // though the HTTP status is 200.
            assertFalse(RESTfulUtil.update("1", 1500, 1500, 0, 0, 0, 0, "x"));
        } finally {
            server.stop(0);
        }
    }
}
