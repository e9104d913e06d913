package com.dorladex.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the MIDlet as the start command does, headless in this JVM: the portal stand-in of stubs/ on
 * a free port as the emulator's HTTP proxy, the device description of device/, the MIDlet's class
 * given to MicroEmulator. Keys go in with the codes the device's buttons send; what the app shows
 * is read from its canvas, whose classes come from the emulator's class loader, by reflection.
 */
final class Phone implements AutoCloseable {

    interface Check {
        boolean ok() throws Exception;
    }

    private static final String[] LETTERS = { "", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };

    /** The request lines the stand-in received. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Process portal;
    private final String portalPort;
    private HttpServer relay;

    Phone(String... emulatorArgs) throws Exception {
        portal = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/PortalStub.java", "0", "stubs/portal-data.txt").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(portal.getInputStream(), "UTF-8"));
        String first = out.readLine();
        if (first == null || !first.startsWith("Portal stand-in listening on port ")) {
            portal.destroy();
            throw new IllegalStateException("the portal stand-in did not start: " + first);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        portalPort = first.substring(first.lastIndexOf(' ') + 1);
        System.setProperty("http.proxyPort", portalPort);
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    requests.add(line);
                }
            } catch (Exception ended) {
                // the stand-in was stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        List<String> args = new ArrayList<>();
        Collections.addAll(args, "--device", "org/microemu/device/default/phone.xml", "com.dorladex.util.Midlet");
        Collections.addAll(args, emulatorArgs);
        Headless.main(args.toArray(new String[0]));
    }

    /**
     * From now on the app's requests go through a relay on this machine that passes each to the
     * stand-in and answers with what the function makes of its reply, without Content-Length; where
     * that is null, it closes the connection unanswered. A null function goes back to the stand-in.
     */
    void relay(UnaryOperator<byte[]> answer) throws Exception {
        if (relay != null) {
            relay.stop(0);
            relay = null;
        }
        if (answer == null) {
            System.setProperty("http.proxyPort", portalPort);
            return;
        }
        relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = new URL("http://127.0.0.1:" + portalPort + uri.getRawPath() + "?" + uri.getRawQuery())
                    .openConnection(Proxy.NO_PROXY).getInputStream()) {
                for (int b; (b = in.read()) != -1; ) {
                    reply.write(b);
                }
            }
            byte[] changed = answer.apply(reply.toByteArray());
            if (changed != null) {
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(changed);
                }
            }
            exchange.close();
        });
        relay.start();
        System.setProperty("http.proxyPort", String.valueOf(relay.getAddress().getPort()));
    }

    /** A JAD file with these Screen-Width and Screen-Height attributes, for --propertiesjad. */
    static String jad(String width, String height) throws Exception {
        File file = new File("target", "screen-" + width + "x" + height + ".jad");
        Files.write(file.toPath(), ("Screen-Width: " + width + "\nScreen-Height: " + height + "\n").getBytes("UTF-8"));
        return file.getPath();
    }

    /** Whether the stand-in received a request that contains the text, waiting a little for its log. */
    boolean received(String part) throws Exception {
        return await(() -> requests.stream().anyMatch(r -> r.contains(part)), 2000);
    }

    static boolean await(Check condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                if (condition.ok()) {
                    return true;
                }
            } catch (NullPointerException | ClassCastException notYet) {
                // the canvas is not shown yet
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Presses and releases the device's button of that name: SOFT1, SOFT2, SELECT, UP, 0-9, ASTERISK. */
    void press(String button) throws Exception {
        int code = 0;
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getName().equals(button)) {
                code = ((J2SEButton) b).getKeyCode();
            }
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(30);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Presses until the effect shows: a press in a frame that ignores keys is lost, not queued. */
    void press(String button, Check effect) throws Exception {
        for (int tries = 0; tries < 4; tries++) {
            press(button);
            if (await(effect, 700)) {
                return;
            }
        }
        throw new AssertionError("no effect of " + button + " on screen " + active());
    }

    /** Types letters by repeated presses and digits after switching the field to digits with two *. */
    void type(String inputField, String text) throws Exception {
        Object field = get(inputField);
        int lastKey = -1;
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c) && !(Boolean) get(field, "upperCase")) {
                press("ASTERISK", () -> !(Boolean) get(field, "freshKey"));
                press("ASTERISK", () -> (Boolean) get(field, "upperCase"));
            }
            int key = Character.isDigit(c) ? c - '0' : 0;
            while (!Character.isDigit(c) && LETTERS[key].indexOf(c) < 0) {
                key++;
            }
            if (key == lastKey) {
                Thread.sleep(1100); // the next letter of the same key
            }
            for (int i = Character.isDigit(c) ? 0 : LETTERS[key].indexOf(c); i >= 0; i--) {
                String before = text(field);
                press(String.valueOf(key), () -> !text(field).equals(before));
            }
            lastKey = key;
        }
        if (!text(field).endsWith(text)) {
            throw new AssertionError("typed " + text + ", the field holds " + text(field));
        }
    }

    /** Waits for the screen to show and its opening animation, during which keys are ignored, to end. */
    void ready(int screen) throws Exception {
        if (!await(() -> active() == screen && (Boolean) get("bannerDone")
                && get("currentOffset").equals(get("targetOffset")), 30000)) {
            throw new AssertionError("screen " + screen + " not reached, at " + active());
        }
    }

    void logIn(String name, String password) throws Exception {
        enter(name, password);
        ready(3);
    }

    /** Types the name and the password into the login screen and sends them. */
    void enter(String name, String password) throws Exception {
        ready(7);
        if ((Integer) get("focusIndex") != 0) {
            press("UP", () -> (Integer) get("focusIndex") == 0);
        }
        clear("usernameField");
        type("usernameField", name);
        press("DOWN", () -> (Integer) get("focusIndex") == 1);
        clear("passwordField");
        type("passwordField", password);
        press("SELECT", () -> active() != 7 || (Integer) get("loginStep") != 0);
    }

    /** From the main menu at Verify Card: opens it, types the code and sends it; the answer is a dialog. */
    void verify(String code) throws Exception {
        press("SELECT", () -> active() == 8);
        ready(8);
        type("codeField", code);
        press("SELECT", () -> active() == 1);
    }

    /** From the main menu or the card menu, opens the list of the card menu's item: 3 All, 4 Creature ... 8 Mugic. */
    void cardList(int item) throws Exception {
        ready(3);
        if ("Main".equals(((String[]) get("menuItems"))[0])) {
            press("DOWN", () -> (Integer) get("menuSelected") == 4);
            press("SELECT", () -> "View Cards".equals(((String[]) get("menuItems"))[0]));
            ready(3);
        }
        for (int i = 4; i <= item; i++) {
            int selected = i;
            press("DOWN", () -> (Integer) get("menuSelected") == selected);
        }
        press("SELECT", () -> active() == 13);
        ready(13);
    }

    /** From a card list, opens the copies of the title in that row. */
    void copies(int row) throws Exception {
        for (int i = 1; i <= row; i++) {
            int selected = i;
            press("DOWN", () -> (Integer) get("listSelected") == selected);
        }
        press("SELECT", () -> active() == 15);
        ready(15);
    }

    /** Deletes the field's text with the left soft key. */
    void clear(String inputField) throws Exception {
        while (!text(inputField).isEmpty()) {
            String before = text(inputField);
            press("SOFT1", () -> !text(inputField).equals(before));
        }
    }

    /** The app's canvas, null while another screen shows. */
    Object canvas() {
        Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        return current != null && current.getClass().getName().equals("unnamed.ChaoticCanvas") ? current : null;
    }

    int active() throws Exception {
        return (Integer) get("active");
    }

    /** A field of the canvas, its own or its GameScreen base's. */
    Object get(String name) throws Exception {
        return get(canvas(), name);
    }

    static Object get(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    String text(String inputField) throws Exception {
        return text(get(inputField));
    }

    static String text(Object inputField) throws Exception {
        return get(inputField, "textBuffer").toString();
    }

    @Override
    public void close() throws Exception {
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } finally {
            relay(null);
            portal.destroy();
            portal.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
