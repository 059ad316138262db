/*
 * Opens the reader through startReader from a blank host activity, then builds the
 * MiniProgramActivity it asked for from that intent and reads all on-screen text once loading
 * ends. One test serves a fixed HTML page from a local HTTP server and expects the title and
 * paragraphs without any script text. The other points at a port where nothing listens and expects
 * an error naming the host.
 */
package com.example.hikerview.ui.read;

import static com.example.hikerview.TestUtil.viewText;
import static com.example.hikerview.TestUtil.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.example.hikerview.ui.miniprogram.MiniProgramActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * The script holds the word secret, so script text leaking onto the screen fails the check on
     * that word.
     */
    private static final String PAGE = "<html><head><title>第一章</title><script>var secret = 'hidden';</script></head>"
            + "<body><p>山高月小。</p><p>水落石出。</p></body></html>";

    private String read(String url) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommonReaderUtilKt.startReader(host, url);
        // getNextStartedActivity takes the intent startReader fired, so the reader gets the same
        // extras.
        Activity reader = Robolectric.buildActivity(MiniProgramActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Waits until the 加载中 text is gone; an error screen ends the wait as well.
        waitFor(() -> !viewText(reader.getWindow().getDecorView()).contains("加载中"));
        return viewText(reader.getWindow().getDecorView());
    }

    @Test
    public void readerShowsTheTitleAndParagraphsWithoutScript() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
        // means the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length is the UTF-8 byte count, not the character count, since each Chinese
            // character takes three bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The "/" context answers every path, so /book?id=1&p=2 gets the same page.
            String text = read("http://127.0.0.1:" + server.getAddress().getPort() + "/book?id=1&p=2");
            assertTrue(text, text.startsWith("阅读模式\n第一章\n\n山高月小。\n\n水落石出。"));
            assertFalse(text.contains("secret"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pageThatCannotBeFetchedShowsTheReason() throws Exception {
        // Binding port 0 and then closing the socket leaves a port with no listener, so the fetch
        // is refused rather than left to time out.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        String text = read("http://127.0.0.1:" + closed.getLocalPort() + "/");
        assertTrue(text, text.contains("出错：") && text.contains("127.0.0.1"));
    }
}
