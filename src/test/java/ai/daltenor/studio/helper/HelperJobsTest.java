/*
 * Drives the helper end to end through its socket. Each test calls boot() and startHelper() from
 * OnPhone, sends JSON requests through Session, and checks the replies, the accessibility tree,
 * the keyboard settings and the helper's lifetime. Replies come back parsed, so whole numbers,
 * ids, paths and flags are compared as Long. The tree and type tests expect the screen after
 * boot() to hold a name field at path [0,1,0,1], a password field at [0,1,0,2], a button INVIA, a
 * list with Elemento items and a title Pronto.
 */
package ai.daltenor.studio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.daltenor.studio.helper.ime.ServiceIme;
import ai.daltenor.studio.phone.Phone;
import ai.daltenor.studio.phone.StandInScreen;

import android.content.ContentResolver;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HelperJobsTest extends OnPhone {

    @Test
    public void sessionGetsRepliesAndErrors() throws IOException {
        boot();
        startHelper();
        try (Session session = new Session(socket)) {
            // An unfinished frame cannot be parsed, so the reply is invalid_json. next() reads the
            // following reply frame.
            session.send("{\"id\":1,\"method\":");
            assertEquals("invalid_json", Session.error(session.next()));
            assertEquals("unknown_request", Session.error(session.call("nope", "{}")));
            // A numeric brokerId and params given as an array both have the wrong shape and get
            // invalid_params.
            assertEquals("invalid_params", Session.error(session.call("hello", "{\"brokerId\":5,\"pid\":1}")));
            assertEquals("invalid_params", Session.error(session.call("tree", "[1]")));
            // An oversized frame closes the connection.
            try {
                // This frame is one byte over MAX_FRAME (1 << 20) and has no newline. read throws
                // Frames$TooLarge once its buffer holds 1 << 20 bytes, and the connection is
                // closed.
                session.send("x".repeat((1 << 20) + 1));
            } catch (IOException closedWhileWriting) {
            }
            try {
                // After the close, next() gives null at the end of the stream, or a reset error
                // when the helper closed with bytes still unread.
                assertNull(session.next());
            } catch (IOException reset) {
                // Closed with the frame still unread.
            }
        }
    }

    @Test
    public void leaseGoesToOneBrokerAtATime() throws Exception {
        boot();
        startHelper();
        try (Session a = new Session(socket); Session b = new Session(socket)) {
            // Only the first broker gets the lease. The refused one learns the holder's id,
            // version and pid.
            assertEquals(true, a.result("hello", "{\"brokerId\":\"A\",\"brokerVersion\":\"1.2\",\"pid\":7,\"ttlMs\":1000}").get("granted"));
            Map<?, ?> busy = b.result("hello", "{\"brokerId\":\"B\",\"pid\":8}");
            assertEquals(false, busy.get("granted"));
            Map<?, ?> holder = (Map<?, ?>) busy.get("holder");
            assertEquals("A", holder.get("brokerId"));
            assertEquals("1.2", holder.get("brokerVersion"));
            assertEquals(7L, holder.get("pid"));
            // 1200 ms outlasts A's 1000 ms ttl, so B's next hello is granted.
            Thread.sleep(1200);
            assertEquals(true, b.result("hello", "{\"brokerId\":\"B\",\"pid\":8}").get("granted"));
        }
    }

    @Test
    public void displayIsReported() throws IOException {
        boot();
        startHelper();
        try (Session session = new Session(socket)) {
            Map<?, ?> display = session.result("display", "{}");
            // Display values arrive as Long, because the Json parser returns whole numbers as
            // Long.
            assertEquals(0L, display.get("displayId"));
            assertEquals(320L, display.get("width"));
            assertEquals(470L, display.get("height"));
            assertEquals(160L, display.get("densityDpi"));
            assertEquals(0L, display.get("rotation"));
        }
    }

    /** The nodes of the first window, in pre-order. */
    private static List<Map<?, ?>> nodes(Map<?, ?> tree) {
        return nodes(tree, 0);
    }

    private static List<Map<?, ?>> nodes(Map<?, ?> tree, int index) {
        Map<?, ?> window = (Map<?, ?>) ((List<?>) tree.get("windows")).get(index);
        List<Map<?, ?>> out = new ArrayList<>();
        collect((Map<?, ?>) window.get("root"), out);
        return out;
    }

    private static void collect(Map<?, ?> node, List<Map<?, ?>> out) {
        out.add(node);
        // Children follow their parent, so the list is in pre-order.
        for (Object child : (List<?>) node.get("children")) {
            collect((Map<?, ?>) child, out);
        }
    }

    private static Map<?, ?> withText(List<Map<?, ?>> nodes, String key, String text) {
        // Gives null when no node has exactly that value under the key.
        return nodes.stream().filter(n -> text.equals(n.get(key))).findFirst().orElse(null);
    }

    @Test
    public void treeMapsTheScreen() throws IOException {
        boot();
        startHelper();
        try (Session session = new Session(socket)) {
            Map<?, ?> tree = session.result("tree", "{\"paths\":true}");
            Map<?, ?> window = (Map<?, ?>) ((List<?>) tree.get("windows")).get(0);
            assertEquals("application", window.get("kind"));
            assertEquals("Prova", window.get("title"));
            assertEquals(Map.of("x", 0L, "y", 0L, "w", 320L, "h", 470L), window.get("bounds"));
            List<Map<?, ?>> nodes = nodes(tree);
            assertEquals("Application", nodes.get(0).get("type"));
            for (int i = 0; i < nodes.size(); i++) {
                // Node ids count from 0 in pre-order, the same order that collect uses.
                assertEquals((long) i, nodes.get(i).get("id"));
            }
            Map<?, ?> name = withText(nodes, "hint", "Nome");
            assertEquals("TextField", name.get("type"));
            // The path lists child indexes from the root: child 0, then 1, then 0, then 1.
            assertEquals(Arrays.asList(0L, 1L, 0L, 1L), name.get("path"));
            Map<?, ?> password = nodes.stream().filter(n -> "SecureTextField".equals(n.get("type"))).findFirst().get();
            // The tree does not carry the password field's text.
            assertNull(password.get("text"));
            assertEquals("Button", withText(nodes, "text", "INVIA").get("type"));
            assertEquals("List", nodes.stream().filter(n -> n.get("cls").toString().endsWith("ListView")).findFirst().get().get("type"));
            assertEquals("ListItem", withText(nodes, "text", "Elemento 1").get("type"));

            List<Map<?, ?>> shallow = nodes(session.result("tree", "{\"maxDepth\":1}"));
            // maxDepth 1 keeps only the root and its direct children.
            assertEquals(1 + ((List<?>) nodes.get(0).get("children")).size(), shallow.size());

            // Shifting the title 1000 px right puts it outside the 320 px wide screen. The default
            // tree leaves it out, and only includeInvisible brings it back.
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> title().setTranslationX(1000));
            assertNull(withText(nodes(session.result("tree", "{}")), "text", "Pronto"));
            assertNotEquals(null, withText(nodes(session.result("tree", "{\"includeInvisible\":true}")), "text", "Pronto"));
        }
    }

    private static String tap(int x, int y) {
        String finger = "{\"fingers\":[{\"x\":" + x + ",\"y\":" + y + "}]";
        // tap(160, 98) builds two samples of one finger at (160, 98), at t 0 and at t 40, which is
        // a short press.
        return "{\"samples\":[" + finger + ",\"t\":0}," + finger + ",\"t\":40}]}";
    }

    private static long covered(Map<?, ?> node) {
        // Masks bit 13 of flags, 8192, which these tests read as covered by a window above.
        return ((Long) node.get("flags")) & 8192;
    }

    @Test
    public void windowsAboveCoverTheNodesUnderThem() throws IOException {
        boot();
        startHelper();
        try (Session session = new Session(socket)) {
            // A tap on the name field brings up the phone's keyboard; its keys cover the list's foot.
            session.result("gesture", tap(160, 98));
            Map<?, ?> tree = session.result("tree", "{}");
            List<?> windows = (List<?>) tree.get("windows");
            // Windows are listed top first: the keyboard's input_method window comes before the
            // application. Below, Elemento 2 lies under the keys, while Elemento 1 and the name
            // field do not.
            assertEquals("input_method", ((Map<?, ?>) windows.get(0)).get("kind"));
            assertEquals("application", ((Map<?, ?>) windows.get(1)).get("kind"));
            List<Map<?, ?>> nodes = nodes(tree, 1);
            assertEquals(8192L, covered(withText(nodes, "text", "Elemento 2")));
            assertEquals(0L, covered(withText(nodes, "text", "Elemento 1")));
            assertEquals(0L, covered(withText(nodes, "hint", "Nome")));

            // Apri: the dialog, focused, above the screen; typing goes to its field.
            session.result("gesture", tap(160, 239));
            tree = session.result("tree", "{\"paths\":true}");
            windows = (List<?>) tree.get("windows");
            // Only two windows remain. The dialog comes first and has the higher layer, and it
            // covers INVIA but not the name field.
            assertEquals(2, windows.size());
            assertTrue((Long) ((Map<?, ?>) windows.get(0)).get("layer") > (Long) ((Map<?, ?>) windows.get(1)).get("layer"));
            assertEquals(8192L, covered(withText(nodes(tree, 1), "text", "INVIA")));
            assertEquals(0L, covered(withText(nodes(tree, 1), "hint", "Nome")));
            Object path = withText(nodes(tree, 0), "hint", "Nota").get("path");
            // The path list prints as [0, 1, ...], which is valid JSON, so it goes straight into
            // the type request.
            assertEquals("nota", session.result("type", "{\"path\":" + path + ",\"text\":\"nota\"}").get("text"));
        }
    }

    private static View title() {
        ViewGroup content = StandInScreen.current.findViewById(android.R.id.content);
        // The title is the first child of the content root's first child.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void eventsReachSubscribedSessions() throws Exception {
        boot();
        startHelper();
        AccessibilityManager manager = AccessibilityManager.getInstance(RuntimeEnvironment.getApplication());
        try (Session session = new Session(socket); Session other = new Session(socket)) {
            // Subscribing answers with the new a11y state.
            assertEquals(true, session.result("events", "{\"a11y\":true}").get("a11y"));
            manager.sendAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
            // A second content change of the same package within 100 ms is dropped.
            manager.sendAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
            manager.sendAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
            Map<?, ?> first = nextOf(session);
            assertEquals("a11y", first.get("event"));
            assertEquals("content_changed", first.get("type"));
            assertEquals("window_state", nextOf(session).get("type"));
            // 150 ms is longer than the 100 ms window, so this content change is forwarded.
            Thread.sleep(150);
            manager.sendAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
            assertEquals("content_changed", nextOf(session).get("type"));

            // The other session asked for none: its next frame is its own reply.
            other.send("{\"id\":1,\"method\":\"display\"}");
            // The unsubscribed session's first frame is its reply with id 1, not an event.
            assertEquals(1L, other.next().get("id"));
            assertEquals(false, session.result("events", "{\"a11y\":false}").get("a11y"));
            manager.sendAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
            // After unsubscribing, the window state event is not forwarded, so the next frame is
            // reply 9.
            session.send("{\"id\":9,\"method\":\"display\"}");
            assertEquals(9L, session.next().get("id"));
        }
    }

    /** The next event of package p, past those the screen's own views send. */
    private static Map<?, ?> nextOf(Session session) throws IOException {
        Map<?, ?> event;
        do {
            event = session.next();
        } while (!"p".equals(event.get("pkg")));
        return event;
    }

    private static AccessibilityEvent event(int type) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName("p");
        return event;
    }

    @Test
    public void gestureTouchesTheScreen() throws IOException {
        boot();
        startHelper();
        try (Session session = new Session(socket)) {
            // The reply counts the samples. 40 ms of contact is a tap, and the screen then shows
            // Inviato:.
            assertEquals(2L, session.result("gesture", "{\"samples\":[{\"t\":0,\"fingers\":[{\"x\":160,\"y\":191}]},"
                + "{\"t\":40,\"fingers\":[{\"x\":160,\"y\":191}]}]}").get("samples"));
            assertNotEquals(null, withText(nodes(session.result("tree", "{}")), "text", "Inviato: "));
            // Holding 900 ms on the same spot counts as a long press.
            session.result("gesture", "{\"samples\":[{\"t\":0,\"fingers\":[{\"x\":160,\"y\":191}]},"
                + "{\"t\":900,\"fingers\":[{\"x\":160,\"y\":191}]}]}");
            assertNotEquals(null, withText(nodes(session.result("tree", "{}")), "text", "Pressione lunga"));
            assertEquals("invalid_params", Session.error(session.call("gesture", "{\"samples\":[]}")));
            // An empty sample list and a finger without y both get invalid_params.
            assertEquals("invalid_params", Session.error(session.call("gesture", "{\"samples\":[{\"t\":0,\"fingers\":[{\"x\":1}]}]}")));
        }
    }

    private static String setting(String key) {
        return Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), key);
    }

    @Test
    public void typeWritesThroughTheServiceKeyboard() throws Exception {
        boot();
        startHelper();
        try (Session session = new Session(socket)) {
            // Typing into the name field makes ServiceIme the default keyboard and writes the
            // marker file. The reply echoes the text, accented letters included.
            Map<?, ?> typed = session.result("type", "{\"path\":[0,1,0,1],\"text\":\"ciao \u00e0\u00e8\"}");
            assertEquals("ciao \u00e0\u00e8", typed.get("text"));
            assertEquals(false, typed.get("password"));
            assertEquals(ServiceIme.ID, setting(Settings.Secure.DEFAULT_INPUT_METHOD));
            assertTrue(marker.exists());
            Map<?, ?> secret = session.result("type", "{\"path\":[0,1,0,2],\"text\":\"segreto\"}");
            // For the password field only the length comes back: segreto has 7 chars.
            assertEquals(7L, secret.get("textLength"));
            assertNull(secret.get("text"));
            // A path to a child that does not exist gives not_found.
            assertEquals("not_found", Session.error(session.call("type", "{\"path\":[0,1,0,9],\"text\":\"x\"}")));
            // restoreIme puts the previous keyboard back, removes ServiceIme from the enabled list
            // and deletes the marker.
            assertEquals(Phone.SYSTEM_IME, session.result("restoreIme", "{}").get("previous"));
            assertEquals(Phone.SYSTEM_IME, setting(Settings.Secure.DEFAULT_INPUT_METHOD));
            assertFalse(setting(Settings.Secure.ENABLED_INPUT_METHODS).contains(ServiceIme.ID));
            assertFalse(marker.exists());

            // Left alone, the keyboard comes back when the requested time is over.
            session.result("type", "{\"path\":[0,1,0,1],\"text\":\"!\",\"restoreMs\":300}");
            // 1500 ms is well past restoreMs 300, so by now the keyboard has been restored on its
            // own.
            Thread.sleep(1500);
            assertEquals(Phone.SYSTEM_IME, setting(Settings.Secure.DEFAULT_INPUT_METHOD));
            assertFalse(marker.exists());
        }
    }

    @Test
    public void typeFindsTheFieldAtTheTreesPathInsideAWebView() throws Exception {
        boot();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            // A group that the accessibility tree sees as a web view, as a browser's view is.
            FrameLayout web = new FrameLayout(StandInScreen.current) {
                @Override
                public CharSequence getAccessibilityClassName() {
                    return "android.webkit.WebView";
                }
            };
            TextView away = new TextView(StandInScreen.current);
            away.setText("Fuori");
            // This moves the text view 1000 px to the left, off the screen.
            away.setTranslationX(-1000);
            EditText field = new EditText(StandInScreen.current);
            field.setHint("Web");
            web.addView(away);
            web.addView(field);
            ViewGroup content = StandInScreen.current.findViewById(android.R.id.content);
            ((ViewGroup) content.getChildAt(0)).addView(web, 0, new ViewGroup.LayoutParams(320, 60));
        });
        // The helper is started only after the main thread has finished handling the new views.
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        startHelper();
        try (Session session = new Session(socket)) {
            // Inside a web view the path counts every child, the one out of sight too.
            Object path = withText(nodes(session.result("tree", "{\"paths\":true}")), "hint", "Web").get("path");
            assertEquals("ciao", session.result("type", "{\"path\":" + path + ",\"text\":\"ciao\"}").get("text"));
        }
    }

    @Test
    public void onlyRootAndTheShellAreServed() throws Exception {
        boot();
        startHelper();
        String display = "{\"id\":1,\"method\":\"display\"}\n";
        assertEquals("4", asUser(2000, display));
        assertNotEquals("4", asUser(65534, display));
    }

    @Test
    public void keyboardLeftByACrashIsRestoredAtStart() throws IOException {
        boot();
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        // Recreates the state a crash leaves behind: ServiceIme is enabled and the default, and
        // the marker names the system keyboard as previous and not enabled before.
        Settings.Secure.putString(settings, Settings.Secure.ENABLED_INPUT_METHODS, Phone.SYSTEM_IME + ":" + ServiceIme.ID);
        Settings.Secure.putString(settings, Settings.Secure.DEFAULT_INPUT_METHOD, ServiceIme.ID);
        Files.writeString(marker.toPath(), "{\"previous\":\"" + Phone.SYSTEM_IME + "\",\"wasEnabled\":false,\"at\":1}");
        startHelper();
        // At start the helper has used the marker to restore the default and enabled keyboards,
        // and has deleted it.
        assertEquals(Phone.SYSTEM_IME, setting(Settings.Secure.DEFAULT_INPUT_METHOD));
        assertEquals(Phone.SYSTEM_IME, setting(Settings.Secure.ENABLED_INPUT_METHODS));
        assertFalse(marker.exists());
    }

    @Test
    public void idleHelperReleasesAndEnds() throws Exception {
        boot();
        // The idle limit is 400 ms, yet after 800 ms the open session still keeps the accept loop
        // alive.
        startHelper("--idle-ms", "400");
        try (Session session = new Session(socket)) {
            // restoreMs is a full minute, so the keyboard coming back below can only come from the
            // helper ending.
            session.result("type", "{\"path\":[0,1,0,1],\"text\":\"x\",\"restoreMs\":60000}");
            Thread.sleep(800);
            assertTrue("a session keeps the helper", acceptLoop.isAlive());
        }
        // Once the session closes, the accept loop must end within 5 s and the system keyboard
        // must be back.
        acceptLoop.join(5000);
        assertFalse(acceptLoop.isAlive());
        assertEquals(Phone.SYSTEM_IME, setting(Settings.Secure.DEFAULT_INPUT_METHOD));
    }
}
