// STAND-IN, for development and tests only: a plain stand-in for the remote 3D rendering (TCS)
// server that the bundled calrinor thin client talks to (spec: ../shared/tcs-protocol.md).
// It renders no volume data. For each connected view it draws a plain JPEG frame at the view's
// last ResizeView size showing, as text, the current layout, rendering type, preset, thickness,
// overlay, tool, orientation, status and counters, plus a shape whose position, fill and colour
// follow the input events and the /ScribbleColor state. It keeps a real XML application state per
// session and applies the client's ChangeState DiffScripts to it. Listens on 127.0.0.1 only.
// Run: java stubs/tcs/TcsServer.java <port>   (JDK 17 single-file launch; port 0 = any free port)
// Tests: TcsServer.start(port), port(), stop(), commands(), commandTypes(), state(), frames(),
// lastFrame(), sessions(), unload(uid) (the data check then answers NO for that series or study).
package tcs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.*;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class TcsServer {

    static final String BOUNDARY = "--calrinor-boundary", SEQ_TYPE = "text/x-calrinor-message-sequence-id";
    static final String TYPELESS_NS = "http://typeless.example/typeless/2008";
    static final int MAX_SESSIONS = 8, MAX_VIEWS = 8, MAX_MESSAGE = 4 << 20, MAX_SIDE = 4096;
    static final int MAX_LOG = 2000, MAX_TRAIL = 256, MAX_QUEUE = 128;
    static final long STALE_MS = 60_000;
    static final List<String> ORIENTATIONS = List.of("Head", "Foot", "Anterior", "Posterior", "Right", "Left");
    static final double[] ASPECTS = {1, 1, 0.6, 0.6, 0.8, 0.8};
    static final int[][] GRIDS = {{1, 1}, {2, 1}, {1, 2}, {2, 2}, {3, 2}};
    static final String[] PALETTE = {"Red", "Blue", "Green", "Orange", "Magenta", "Cyan", "Yellow", "Pink"};
    static final byte[] WAKE = new byte[0];

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final Set<String> unloaded = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextId = new AtomicLong(41);
    private final List<Map<String, String>> received = new ArrayList<>();
    private final AtomicInteger frames = new AtomicInteger();
    private volatile Session lastSession;
    private volatile byte[] lastFrame;
    private volatile boolean stopped, verbose;

    /** One client session: its application state, views, settings and pending back-channel parts. */
    static final class Session {
        final long id;
        final Document state;
        final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>(MAX_QUEUE);
        final Map<String, View> views = new LinkedHashMap<>();
        final Map<String, String> settings = new LinkedHashMap<>();
        volatile boolean closed;
        volatile long lastUse = System.currentTimeMillis(), lastSequence;
        int outGeneration, commandCount, resets, displayWidth = 512, displayHeight = 512;
        String dataSource = "";

        Session(long id, Document state) {
            this.id = id;
            this.state = state;
        }

        void close() {
            closed = true;
            out.offer(WAKE); // wakes the back-channel writer
        }
    }

    /** A connected view: size, frame counter and the pointer/scribble state from its input events. */
    static final class View {
        int width, height, frames, x = -1, y = -1, buttons, radius = 24;
        String event = "-";
        final ArrayDeque<int[]> trail = new ArrayDeque<>();

        View(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private TcsServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4 + 2 * MAX_SESSIONS);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static TcsServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        TcsServer s = new TcsServer(port);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Ends every back channel, closes all connections and the thread pool. */
    public void stop() {
        stopped = true;
        sessions.values().forEach(Session::close);
        http.stop(0);
        pool.shutdownNow();
        try {
            pool.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Commands received so far (oldest first, at most MAX_LOG): "__Type" and one entry per child. */
    public List<Map<String, String>> commands() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public List<String> commandTypes() {
        return commands().stream().map(c -> c.get("__Type")).collect(Collectors.toList());
    }

    /** The application state of the newest session as XML (root ApplicationState), or null. */
    public String state() {
        Session s = lastSession;
        if (s == null) return null;
        synchronized (s) {
            return serialize(s.state.getDocumentElement());
        }
    }

    /** Number of JPEG frames queued on back channels so far. */
    public int frames() {
        return frames.get();
    }

    /** The last JPEG frame rendered, or null. */
    public byte[] lastFrame() {
        return lastFrame;
    }

    /** Sessions open now (acquired and not yet deleted). */
    public int sessions() {
        return sessions.size();
    }

    /** Drops the 3D data of a series or study UID: the data check of a DataSource naming it answers NO. */
    public void unload(String uid) {
        unloaded.add(uid);
    }

    public static void main(String[] args) throws IOException {
        TcsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("TCS stand-in listening on http://127.0.0.1:" + s.port() + "/");
    }

    private void log(String msg) {
        if (verbose) System.err.println("[tcs] " + msg);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            log(method + " " + ex.getRequestURI());
            Session s = path.startsWith("/calrinor/app/") ? session(path) : null;
            if (path.endsWith("/CheckDataInTCSServer.jsp")) {
                String ds = query(ex.getRequestURI().getRawQuery(), "DataSource");
                boolean has = ds != null && !ds.trim().isEmpty() && Collections.disjoint(unloaded, Arrays.asList(ds.split("@")));
                reply(ex, 200, "<response><HasURL>" + (has ? "YES" : "NO") + "</HasURL></response>");
            } else if (path.equals("/calrinor/app") && method.equals("POST")) {
                acquire(ex);
            } else if (s != null && path.startsWith("/calrinor/app/out/") && method.equals("POST")) {
                backChannel(ex, s);
            } else if (s != null && path.startsWith("/calrinor/app/in/") && method.equals("POST")) {
                commandChannel(ex, s);
            } else if (s != null && method.equals("DELETE")) {
                sessions.remove(s.id);
                s.close();
                reply(ex, 200, "<response/>");
            } else {
                reply(ex, 404, "<response>not found</response>");
            }
        } catch (IOException e) {
            log("exchange ended: " + e);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static String query(String raw, String name) {
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if ((eq < 0 ? pair : pair.substring(0, eq)).equals(name)) {
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    return URLDecoder.decode(v, StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The session named by the numeric last segment of a session path. */
    private Session session(String path) {
        try {
            return sessions.get(Long.parseLong(path.substring(path.lastIndexOf('/') + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** R1: creates a session and answers 200 with its URL in Location and an XML body. */
    private void acquire(HttpExchange ex) throws IOException {
        long now = System.currentTimeMillis();
        for (Session old : sessions.values()) {
            if (old.closed || now - old.lastUse > STALE_MS) {
                sessions.remove(old.id);
                old.close();
            }
        }
        if (sessions.size() >= MAX_SESSIONS) {
            reply(ex, 503, "<response>too many sessions</response>");
            return;
        }
        String name = query(ex.getRequestURI().getRawQuery(), "name");
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9_-]", "");
        if (name.isEmpty() || name.startsWith("app")) {
            name = "X" + name; // the client rewrites every "/app" in the session URL
        }
        long id = nextId.incrementAndGet();
        Session s = new Session(id, parse("<ApplicationState><ApplicationStatus>Launching</ApplicationStatus><ScribbleColor>"
                + PALETTE[(int) (id % PALETTE.length)] + "</ScribbleColor></ApplicationState>"));
        s.out.offer(applicationStatePart(s));
        sessions.put(id, s);
        lastSession = s;
        ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + port() + "/calrinor/app/" + name + "/inst0/host0/" + id);
        reply(ex, 200, "<response><sessionId>" + id + "</sessionId></response>");
    }

    /** R2: the endless multipart stream; a heartbeat about every second, queued parts in between. */
    private void backChannel(HttpExchange ex, Session s) throws IOException {
        int generation;
        synchronized (s) {
            generation = ++s.outGeneration; // a newer back channel of the session ends this one
        }
        ex.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=" + BOUNDARY.substring(2));
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        os.write(("\r\n" + BOUNDARY + "\r\n").getBytes(StandardCharsets.US_ASCII));
        os.flush();
        long nextBeat = 0;
        try {
            while (!s.closed && !stopped && generation == s.outGeneration) {
                long now = System.nanoTime();
                if (now >= nextBeat) {
                    os.write(part(SEQ_TYPE, null, Long.toString(s.lastSequence).getBytes(StandardCharsets.US_ASCII)));
                    os.flush();
                    s.lastUse = System.currentTimeMillis();
                    nextBeat = now + 1_000_000_000L;
                }
                byte[] p = s.out.poll(Math.max(1, (nextBeat - now) / 1_000_000L), TimeUnit.MILLISECONDS);
                if (p != null && p.length > 0) {
                    os.write(p);
                    os.flush();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log("back channel of session " + s.id + " ended");
    }

    /** One back-channel part: headers, empty line, body, then the boundary line. */
    static byte[] part(String type, String description, byte[] body) {
        String h = "Content-Type: " + type + "\r\n" + (description == null ? "" : "Content-Description: " + description + "\r\n")
                + "Content-Length: " + body.length + "\r\n\r\n";
        ByteArrayOutputStream b = new ByteArrayOutputStream(h.length() + body.length + 32);
        b.writeBytes(h.getBytes(StandardCharsets.US_ASCII));
        b.writeBytes(body);
        b.writeBytes(("\r\n" + BOUNDARY + "\r\n").getBytes(StandardCharsets.US_ASCII));
        return b.toByteArray();
    }

    private static byte[] xmlPart(String description, String xml) {
        return part("text/xml", description, xml.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] applicationStatePart(Session s) {
        return xmlPart("ApplicationState", "<Root xmlns:typeless=\"" + TYPELESS_NS + "\">"
                + serialize(s.state.getDocumentElement()) + "</Root>");
    }

    private void send(Session s, byte[] part) {
        if (!s.out.offer(part)) log("back-channel queue of session " + s.id + " full, part dropped");
    }

    /** R3: reads "len\r\n" + len bytes messages until the client closes the request. */
    private void commandChannel(HttpExchange ex, Session s) throws IOException {
        InputStream in = ex.getRequestBody();
        try {
            for (String line = readLine(in); line != null && !s.closed && !stopped; line = readLine(in)) {
                if (line.trim().isEmpty()) continue;
                int len = Integer.parseInt(line.trim()), got = 0;
                byte[] msg = new byte[clamp(len, 0, MAX_MESSAGE)];
                // no readNBytes: its final zero-length read would wait for the next chunk
                for (int n = 0; got < len && n >= 0; got += n) n = in.read(msg, got, len - got);
                if (len < 0 || len > MAX_MESSAGE || got < len) {
                    log("bad or cut message, length " + len);
                    break;
                }
                s.lastUse = System.currentTimeMillis();
                handleMessage(s, msg);
            }
        } catch (NumberFormatException e) {
            log("bad message framing: " + e.getMessage());
        }
        reply(ex, 200, "<response/>");
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) return sb.length() == 0 ? null : sb.toString();
            if (c != '\r' && sb.length() < 32) sb.append((char) c);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- commands

    /** Acts on each command of one message, then renders every view the message changed. */
    private void handleMessage(Session s, byte[] msg) {
        Document doc;
        try {
            doc = parse(new String(msg, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            log("unparsable message: " + e.getMessage());
            return;
        }
        Set<String> dirty = new LinkedHashSet<>();
        synchronized (s) {
            for (Element cmd : children(doc.getDocumentElement(), "command")) handleCommand(s, cmd, dirty);
            for (String path : dirty) {
                View v = s.views.get(path);
                if (v != null) {
                    byte[] jpeg = render(s, path, v);
                    lastFrame = jpeg;
                    frames.incrementAndGet();
                    send(s, part("image/jpeg", path, jpeg));
                }
            }
        }
    }

    private void handleCommand(Session s, Element cmd, Set<String> dirty) {
        Map<String, String> p = new LinkedHashMap<>();
        for (Element c : children(cmd, null)) {
            p.put(c.getTagName(), children(c, null).isEmpty() ? c.getTextContent().trim() : serialize(c));
        }
        synchronized (received) {
            if (received.size() >= MAX_LOG) received.remove(0);
            received.add(p);
        }
        log("command " + p);
        String type = p.getOrDefault("__Type", ""), path = p.get("Path"), value = p.get("Value"), extra = "";
        View view = path == null ? null : s.views.get(path);
        s.commandCount++;
        s.lastSequence = Math.max(s.lastSequence, number(p.get("sequence"), 0));
        switch (type) {
            case "RefreshState":
                send(s, applicationStatePart(s));
                break;
            case "ChangeState": {
                Element script = child(cmd, "DiffScript");
                if (script != null && applyDiffScript(s.state.getDocumentElement(), script) > 0) {
                    dirty.addAll(s.views.keySet());
                }
                break;
            }
            case "LaunchApplication": {
                s.dataSource = p.getOrDefault("DataSource", "");
                String[] display = p.getOrDefault("Display", "").split("x");
                if (display.length == 2) {
                    s.displayWidth = clamp(number(display[0], 512), 1, MAX_SIDE);
                    s.displayHeight = clamp(number(display[1], 512), 1, MAX_SIDE);
                }
                String status = s.dataSource.isEmpty() ? "FailedToLaunch" : "LaunchApplication";
                String diff = "<Root><DiffScript><Diff><Type>Modified</Type><Path>/ApplicationStatus</Path><Value>"
                        + status + "</Value></Diff></DiffScript></Root>";
                applyDiffScript(s.state.getDocumentElement(), child(parse(diff).getDocumentElement(), "DiffScript"));
                send(s, xmlPart("DiffScript", diff));
                extra = "<ApplicationStatus>" + status + "</ApplicationStatus>";
                dirty.addAll(s.views.keySet());
                break;
            }
            case "ConnectView":
                if (path != null && path.matches("[^:\\s]+") && (view != null || s.views.size() < MAX_VIEWS)) {
                    s.views.putIfAbsent(path, new View(s.displayWidth, s.displayHeight));
                    dirty.add(path);
                }
                break;
            case "DisconnectView":
                s.views.remove(path);
                dirty.remove(path);
                break;
            case "ResizeView":
                if (view != null) {
                    view.width = clamp(number(p.get("Width"), view.width), 1, MAX_SIDE);
                    view.height = clamp(number(p.get("Height"), view.height), 1, MAX_SIDE);
                    dirty.add(path);
                }
                break;
            case "RefreshView":
                if (view != null) dirty.add(path);
                break;
            case "InputEvent":
                if (view != null) {
                    inputEvent(view, p);
                    dirty.add(path);
                }
                break;
            case "Layout": case "RenderingType": case "Preset": case "Thickness":
            case "Overlay": case "Tool": case "Orientation":
                if (value != null) {
                    s.settings.put(type, value);
                    extra = "<Value>" + escape(value) + "</Value>";
                    dirty.addAll(s.views.keySet());
                }
                break;
            case "Reset":
                s.resets++;
                s.settings.remove("Orientation");
                for (View v : s.views.values()) {
                    v.trail.clear();
                    v.radius = 24;
                    v.x = v.y = -1;
                }
                dirty.addAll(s.views.keySet());
                break;
            default: // ConnectSession, Ping, Log and unknown types change nothing visible
        }
        String responseId = p.get("response-id");
        if (responseId != null && !responseId.isEmpty()) {
            send(s, xmlPart("CommandResponses", "<Response><response-id>" + escape(responseId) + "</response-id><__Type>"
                    + escape(type) + "</__Type><sequence>" + escape(p.getOrDefault("sequence", "")) + "</sequence>"
                    + extra + "</Response>"));
        }
    }

    /** Down starts a stroke, moves with a button held extend it, the wheel resizes the pointer shape. */
    private static void inputEvent(View v, Map<String, String> p) {
        v.event = p.getOrDefault("EventType", "-");
        v.x = number(p.get("X"), v.x);
        v.y = number(p.get("Y"), v.y);
        v.buttons = number(p.get("Buttons"), 0);
        if (v.event.equals("MouseDown") || (v.event.equals("MouseMove") && v.buttons != 0)) {
            if (v.trail.size() >= MAX_TRAIL) v.trail.removeFirst();
            v.trail.addLast(new int[]{v.x, v.y, v.event.equals("MouseDown") ? 1 : 0});
        } else if (v.event.equals("MouseWheel")) {
            v.radius = clamp(v.radius + Integer.signum(number(p.get("Delta"), 0)) * 4, 4, 200);
        }
    }

    static int number(String s, int fallback) {
        try {
            return s == null ? fallback : (int) Math.round(Double.parseDouble(s.trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // ---------------------------------------------------------------- state (DiffScript, spec 1.7)

    /** Applies each Diff of a DiffScript to the state root; returns how many applied. */
    static int applyDiffScript(Element root, Element script) {
        int applied = 0;
        for (Element diff : children(script, "Diff")) {
            try {
                applyDiff(root, diff);
                applied++;
            } catch (RuntimeException e) {
                System.err.println("[tcs] diff not applied: " + e.getMessage());
            }
        }
        return applied;
    }

    static void applyDiff(Element root, Element diff) {
        String type = text(diff, "Type");
        Element pathElement = child(diff, "Path"), value = child(diff, "Value");
        if (pathElement == null || !List.of("Modified", "Inserted", "Removed").contains(String.valueOf(type))) {
            throw new IllegalArgumentException("Diff without Path or with Type " + type);
        }
        if (!type.equals("Removed") && value == null) {
            throw new IllegalArgumentException("Missing Value element in diff");
        }
        StringBuilder pathText = new StringBuilder(); // the Path text, without its IsAttribute child
        for (Node n = pathElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Text) pathText.append(n.getNodeValue());
        }
        List<String> parts = split(pathText.toString());
        if ("true".equals(text(pathElement, "IsAttribute"))) {
            String name = parts.isEmpty() ? "" : parts.remove(parts.size() - 1);
            Element parent = resolve(root, parts, !type.equals("Removed"));
            if (parent == null || name.isEmpty()) throw new IllegalArgumentException("no attribute at " + pathText);
            if (type.equals("Removed")) {
                parent.removeAttribute(name);
                parent.removeAttribute("typeless:" + name);
            } else if (!name.startsWith("xmlns")) {
                parent.setAttribute(name, valueText(value));
            }
        } else if (type.equals("Removed")) {
            if (parts.isEmpty()) {
                clear(root, true);
                return;
            }
            String last = parts.remove(parts.size() - 1);
            Element parent = resolve(root, parts, false);
            String name = parent == null ? null : ordinal(last) >= 0 ? orderedChildName(parent) : last;
            List<Element> named = name == null ? List.of() : children(parent, name);
            if (Math.max(ordinal(last), 0) < named.size()) parent.removeChild(named.get(Math.max(ordinal(last), 0)));
        } else {
            Element target = resolve(root, parts, true);
            NamedNodeMap attributes = value.getAttributes();
            if (type.equals("Modified") && children(value, null).isEmpty() && attributes.getLength() == 0) {
                clear(target, false); // text-only: replace the text, keep child elements
                target.appendChild(target.getOwnerDocument().createTextNode(valueText(value)));
                return;
            }
            for (int i = 0; i < attributes.getLength(); i++) {
                target.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            clear(target, true);
            for (Node n = value.getFirstChild(); n != null; n = n.getNextSibling()) {
                target.appendChild(target.getOwnerDocument().importNode(n, true));
            }
        }
    }

    /** Removes the text children, and with all the element children too. */
    private static void clear(Element e, boolean all) {
        for (Node n = e.getFirstChild(), next; n != null; n = next) {
            next = n.getNextSibling();
            if (all || n instanceof Text) e.removeChild(n);
        }
    }

    private static String valueText(Element value) {
        String t = value.getTextContent();
        return "<!CDATA[]]>".equals(t) ? "" : t; // the client's way of sending an empty string
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String token : path.trim().split("/")) {
            if (!token.isEmpty()) parts.add(token);
        }
        return parts;
    }

    /** Walks (and with create, builds) a path; "#N" parts index the parent's ordered children. */
    static Element resolve(Element parent, List<String> parts, boolean create) {
        for (String part : parts) {
            int ordinal = ordinal(part);
            String name = ordinal >= 0 ? orderedChildName(parent) : part;
            if (name == null) throw new IllegalArgumentException("no ordered child name under " + parent.getTagName());
            List<Element> named = children(parent, name);
            int index = Math.max(ordinal, 0);
            if (index < named.size()) {
                parent = named.get(index);
            } else if (!create) {
                return null;
            } else {
                for (int i = named.size(); i <= index; i++) {
                    parent.appendChild(parent.getOwnerDocument().createElement(name));
                }
                parent = children(parent, name).get(index);
            }
        }
        return parent;
    }

    static int ordinal(String part) {
        return part.matches("#\\d{1,9}") ? Integer.parseInt(part.substring(1)) : -1;
    }

    /** The (typeless:)OrderedChildName attribute, else the child name that repeats most. */
    static String orderedChildName(Element e) {
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String n = attributes.item(i).getNodeName();
            if (n.equals("OrderedChildName") || n.endsWith(":OrderedChildName")) {
                return attributes.item(i).getNodeValue().trim();
            }
        }
        Map<String, Integer> counts = new HashMap<>();
        String best = null;
        for (Element c : children(e, null)) {
            int n = counts.merge(c.getTagName(), 1, Integer::sum);
            if (n > 1 && (best == null || n > counts.get(best))) best = c.getTagName();
        }
        return best;
    }

    static String stateValue(Session s, String path) {
        try {
            Element e = resolve(s.state.getDocumentElement(), split(path), false);
            return e == null ? null : e.getTextContent().trim();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    // ---------------------------------------------------------------- XML helpers

    /** Parses without namespace processing, so undeclared prefixes in client XML are kept as names. */
    static Document parse(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            javax.xml.parsers.DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // no "[Fatal Error]" printing
            return b.parse(new org.xml.sax.InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("bad XML: " + e.getMessage(), e);
        }
    }

    /** Writes elements, attributes and text as compact XML (prefixes are kept as plain names). */
    static String serialize(Node n) {
        StringBuilder sb = new StringBuilder();
        write(n, sb);
        return sb.toString();
    }

    private static void write(Node n, StringBuilder sb) {
        if (n instanceof Text) sb.append(escape(n.getNodeValue()));
        if (!(n instanceof Element)) return;
        sb.append('<').append(n.getNodeName());
        NamedNodeMap attributes = n.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            sb.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
        }
        if (!n.hasChildNodes()) {
            sb.append(" />");
            return;
        }
        sb.append('>');
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) write(c, sb);
        sb.append("</").append(n.getNodeName()).append('>');
    }

    /** Direct child elements, all or those with the given tag name. */
    static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element child(Element e, String name) {
        List<Element> list = children(e, name);
        return list.isEmpty() ? null : list.get(0);
    }

    static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- frames

    /**
     * Draws one view's frame: background tint from Preset and RenderingType; the Layout grid of panes,
     * each with an outline (stroke width = Thickness) whose aspect and marker dot follow Orientation,
     * brighter with the Windowing tool; the scribble strokes and the pointer circle in /ScribbleColor
     * (filled while a button is held, radius set by the wheel); a text header with the view, size and
     * counters, plus the settings and state when Overlay is not 0. JPEG quality: /FullQuality, or
     * /InteractiveQuality while a button is held.
     */
    private byte[] render(Session s, String path, View v) {
        v.frames++;
        int w = v.width, h = v.height;
        Map<String, String> st = s.settings;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float hue = ((st.getOrDefault("Preset", "") + "|" + st.getOrDefault("RenderingType", "")).hashCode() & 0xffff) / 65536f;
        g.setColor(Color.getHSBColor(hue, 0.6f, 0.2f));
        g.fillRect(0, 0, w, h);

        int layout = number(st.get("Layout"), 0);
        int[] grid = GRIDS[layout >= 0 && layout < GRIDS.length ? layout : 0];
        int orientation = ORIENTATIONS.indexOf(st.getOrDefault("Orientation", ""));
        int paneW = w / grid[0], paneH = h / grid[1], side = Math.min(paneW, paneH);
        for (int col = 0; col < grid[0]; col++) {
            for (int row = 0; row < grid[1]; row++) {
                g.setStroke(new BasicStroke(1));
                g.setColor(Color.GRAY);
                g.drawRect(col * paneW, row * paneH, paneW - 1, paneH - 1);
                int ew = (int) (side * 0.6 * (orientation < 0 ? 1 : ASPECTS[orientation])), eh = (int) (side * 0.6);
                int cx = col * paneW + paneW / 2, cy = row * paneH + paneH / 2;
                g.setColor(Color.getHSBColor(hue + 0.5f, 0.3f, "Windowing".equals(st.get("Tool")) ? 0.95f : 0.6f));
                g.setStroke(new BasicStroke(clamp(number(st.get("Thickness"), 1), 1, 20)));
                g.drawOval(cx - ew / 2, cy - eh / 2, ew, eh);
                if (orientation >= 0) {
                    double angle = Math.toRadians(-90 + 60 * orientation);
                    g.fillOval(cx + (int) (Math.cos(angle) * ew / 2) - 6, cy + (int) (Math.sin(angle) * eh / 2) - 6, 12, 12);
                }
            }
        }

        g.setColor(color(stateValue(s, "/ScribbleColor")));
        g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int[] prev = null;
        for (int[] pt : v.trail) {
            if (prev != null && pt[2] == 0) g.drawLine(prev[0], prev[1], pt[0], pt[1]);
            prev = pt;
        }
        if (v.x >= 0 && v.y >= 0 && v.buttons != 0) {
            g.fillOval(v.x - v.radius, v.y - v.radius, 2 * v.radius, 2 * v.radius);
        } else if (v.x >= 0 && v.y >= 0) {
            g.drawOval(v.x - v.radius, v.y - v.radius, 2 * v.radius, 2 * v.radius);
        }

        List<String> lines = new ArrayList<>();
        lines.add("TCS stand-in  " + path + "  " + w + "x" + h + "  frame " + v.frames + "  cmds " + s.commandCount);
        if (!"0".equals(st.get("Overlay"))) {
            lines.add("status " + stateValue(s, "/ApplicationStatus") + "  data " + s.dataSource);
            lines.add("layout " + st.getOrDefault("Layout", "-") + "  type " + st.getOrDefault("RenderingType", "-"));
            lines.add("preset " + st.getOrDefault("Preset", "-"));
            lines.add("thickness " + st.getOrDefault("Thickness", "-") + "  tool " + st.getOrDefault("Tool", "-")
                    + "  orientation " + st.getOrDefault("Orientation", "-"));
            lines.add("color " + stateValue(s, "/ScribbleColor") + "  " + v.event + " (" + v.x + "," + v.y + ") buttons "
                    + v.buttons + "  resets " + s.resets);
        }
        try {
            int size = clamp(Math.min(w, h) / 32, 9, 28);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
            g.setColor(Color.WHITE);
            for (int i = 0; i < lines.size(); i++) g.drawString(lines.get(i), 6, 6 + (size + 2) * (i + 1));
        } catch (Throwable noFonts) {
            // a JDK without fonts still gets the shapes
        }
        g.dispose();
        String quality = stateValue(s, v.buttons != 0 ? "/InteractiveQuality" : "/FullQuality");
        return jpeg(img, clamp(number(quality, 80), 1, 100));
    }

    /** A java.awt.Color constant by name (Red, Blue, ...), else a hue computed from the name. */
    static Color color(String name) {
        if (name == null || name.isEmpty()) return Color.RED;
        try {
            return (Color) Color.class.getField(name.toUpperCase()).get(null);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return Color.getHSBColor((name.toLowerCase().hashCode() & 0xffff) / 65536f, 0.9f, 1f);
        }
    }

    static byte[] jpeg(BufferedImage img, int quality) {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }
}
