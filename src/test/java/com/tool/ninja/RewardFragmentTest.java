package com.tool.ninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StatisticsServer;

@RunWith(RobolectricTestRunner.class)
public class RewardFragmentTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A zero delay stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void startShowsTheRewardScreen() {
        MainActivity activity = start();
        for (int id : new int[] {R.id.editText, R.id.idsEditText, R.id.drawButton, R.id.textView}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void redeemGivesALinePerId() throws Exception {
        pointAtStandIn();
        String results = redeem(start(), "GIFT", "1001\nabc");
        assertEquals("领取中，请稍后", ShadowToast.getTextOfLatestToast());
        assertEquals("领取开始\n1001,玩家1001,忍者,兑换成功\nabc,,,\n领取完成\n", results);
    }

    @Test
    public void idsAreRememberedForTheNextStart() throws Exception {
        pointAtStandIn();
        assertEquals("", ((EditText) start().findViewById(R.id.idsEditText)).getText().toString());
        redeem(start(), "GIFT", "1001\nabc");
        // Each start builds a new activity, so the ids shown here must come from what the earlier
        // run stored.
        assertEquals("1001\nabc", ((EditText) start().findViewById(R.id.idsEditText)).getText().toString());
    }

    @Test
    public void unreachableServerStillEndsTheRun() throws Exception {
        int closedPort;
        // Binding port 0 takes a free loopback port, and closing the socket when the block ends
        // leaves that port unbound, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        pointAt(String.valueOf(closedPort));
        String refused = ",,,java.net.ConnectException: Connection refused\n";
        assertEquals("领取开始\n1001" + refused + "abc" + refused + "领取完成\n", redeem(start(), "GIFT", "1001\nabc"));
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The stand-in started alone when -Dstatistics.port names its port, else one started here. */
    private void pointAtStandIn() throws IOException {
        String port = System.getProperty("statistics.port");
        if (port == null) {
            server = StatisticsServer.start(0, "GIFT");
            port = String.valueOf(server.getAddress().getPort());
        }
        pointAt(port);
    }

    /** The app's requests go through the HTTP proxy setting, as a device's would. */
    private static void pointAt(String port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    /** Presses the button and idles the main looper until the run ends, within a bound. */
    private static String redeem(MainActivity activity, String code, String ids) throws InterruptedException {
        TextView textView = activity.findViewById(R.id.textView);
        ((EditText) activity.findViewById(R.id.editText)).setText(code);
        ((EditText) activity.findViewById(R.id.idsEditText)).setText(ids);
        activity.findViewById(R.id.drawButton).performClick();
        // Polling every 20 ms and idling the looper runs the updates posted to it. After 30 s the
        // loop gives up and returns the partial text, so a failed assertion shows how far the run
        // got.
        long end = System.currentTimeMillis() + 30000;
        while (!textView.getText().toString().endsWith("领取完成\n") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return textView.getText().toString();
    }
}
