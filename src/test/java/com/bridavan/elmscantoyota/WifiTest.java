/*
 * Drives the app's TCP link to the adapter on the local address. The console sends ATI and shows
 * the adapter's banner. Disconnecting clears the link, and the summary's connect item brings it
 * back. After the reconnect, ATZ must produce the banner exactly once on the freshly opened
 * console. The second test builds a client with null arguments on a port that nothing listens on
 * and checks that connect() leaves it unconnected.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.EditText;

import com.bridavan.elmscandemo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the Wi-Fi link to the stand-in on 127.0.0.1: up at start, replies, disconnect, reconnect. */
public class WifiTest extends AppTestBase {
    private void consoleSend(String command) {
        View root = screen().getView();
        ((EditText) root.findViewById(R.id.editTextOut)).setText(command);
        // The text is set first and the send button then reads it.
        root.findViewById(R.id.console_send_button).performClick();
    }

    @Test
    public void linkComesUpCarriesRepliesAndToggles() throws Exception {
        startConnectedApp();
        assertEquals("Disconnect", summaryMenuItem(R.id.action_connect).getTitle().toString());

        openScreen(8);
        consoleSend("ATI");
        waitFor(() -> screenText().contains("ELM327 v1.5"), 5000);

        disconnect();
        waitFor(() -> link == null, 5000);
        openScreen(0);
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        waitFor(() -> activity.isConnected() && link != null, 10000);
        openScreen(8);
        consoleSend("ATZ");
        // split with limit -1 keeps empty ends, so a length of 2 means the banner appears exactly
        // once.
        waitFor(() -> screenText().split("ELM327 v1.5", -1).length == 2, 5000);
        assertTrue(screenText().contains("Sent: ATZ"));
    }

    @Test
    public void aClientWithoutHandlerEndsQuietlyWhenItCannotConnect() throws Exception {
        // Binding port 0 takes a free port; closing the socket leaves nothing listening there, so
        // the connect attempt fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        TcpClient client = new TcpClient("127.0.0.1", closed.getLocalPort(), RuntimeEnvironment.getApplication(), null, null);
        client.connect();
        assertFalse(client.isConnected());
    }
}
