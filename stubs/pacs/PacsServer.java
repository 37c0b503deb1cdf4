/*
 * PacsServer: a STAND-IN for the PACS web server the app talks to, for development and tests only.
 * It is not the real server. It builds a small data set in code at start (patients; CT, MR and CR
 * studies with series, generated images and reports), checks logins and session keys, and computes
 * every reply from the request and that data, as ../shared/pacs-protocol.md describes.
 *
 * JDK only (com.sun.net.httpserver, javax.imageio, javax.crypto). Listens on 127.0.0.1 only.
 *   Run:   java stubs/pacs/PacsServer.java <port> [tcsUrl] [--use-timestamp]
 *   Tests: PacsServer s = PacsServer.start(0, null);  base URL "http://127.0.0.1:" + s.port() + "/pacs";  s.stop();
 */
package pacs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class PacsServer {

    static final String DEFAULT_TCS_URL = "http://127.0.0.1:9090/";
    /** Login password cipher (pacs-protocol.md §6.2): AES-128/CBC/PKCS5, this ASCII key, zero IV. */
    static final byte[] AES_KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    static final int READ_STATUS = 240;
    static final Duration TIMESTAMP_TOLERANCE = Duration.ofMinutes(10);
    static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Result codes this stand-in returns (all listed in the error table below).
    static final int OK = 0, NO_DATA = 10000, DUPLICATE_LOGIN = 20001, BAD_LOGIN = -20003,
            NO_SESSION = -20002, SESSION_REPLACED = -20004, MISSING_PARAM = -20005,
            TIMESTAMP_REQUIRED = -20601, TIMESTAMP_INVALID = -20602,
            UNKNOWN_REQUEST = -20098, SERVER_ERROR = -20099;

    // ------------------------------------------------------------------ data model

    record Patient(String id, String name, String sex, LocalDate birth) {}

    record Report(String type, String reporter, String created, String approved, String text,
                  String conclusion, boolean pdf) {}

    static final class Study {
        String uid, key, accessNo, time, modality, bodypart, desc, dept, refPhysician, comments;
        String transcribed;      // the report's transcribed message, or null
        Report addendum;         // a second report on the study, or null
        Patient patient;
        LocalDate date;          // null = dated today (always the current day)
        int examstat;
        boolean teaching;
        Report report;
        final List<Series> series = new ArrayList<>();

        LocalDate date() { return date != null ? date : LocalDate.now(); }
        String datetime() { return date() + " " + time; }
        int instCount() { return series.stream().mapToInt(s -> s.images.size()).sum(); }
        Image firstImage() {
            return series.stream().flatMap(s -> s.images.stream()).findFirst().orElse(null);
        }
        String age() { return String.format("%03dY", Period.between(patient.birth(), date()).getYears()); }
    }

    static final class Series {
        Study study;
        String uid, key, desc, kind;   // kind picks the picture: CT_CHEST, CT_HEAD, CT_ABD, MR_T1, MR_T2, CR_PA, CR_LAT
        int no;
        final List<Image> images = new ArrayList<>();

        String modality() { return kind.substring(0, 2); }
    }

    static final class Image {
        Series series;
        String uid;
        int no, w, h, bits, bitsStored, wc, ww;
        float slope = 1, intercept = 0;
        String spacing;

        String dicomPath() { return "vol1/" + series.study.key + "/" + uid + ".dcm"; }

        /** Stored pixel values, row-major, w*h. Drawn on demand (a phantom, a moving disc, the image number). */
        int[] pixels() {
            int[] p = new int[w * h];
            String label = String.valueOf(no);
            int sc = Math.max(2, w / 64), x0 = w / 16, y0 = h / 16;
            double a = no * 0.7 + series.no * 1.3, cu = 0.55 * Math.cos(a), cv = 0.55 * Math.sin(a);
            double t = (no - 1) / 8.0;   // slice position: organs change size through the series
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    double u = (x - w / 2.0) / (w / 2.0), v = (y - h / 2.0) / (h / 2.0);
                    boolean disc = ell(u, v, cu, cv, 0.1, 0.1 * w / h) <= 1;
                    int val;
                    if (glyph(label, x, y, x0, y0, sc)) val = (1 << bitsStored) - 1;
                    else if (modality().equals("CT")) val = clamp(ct(u, v, t, disc) - (int) intercept, 0, 4095);
                    else if (modality().equals("MR")) val = clamp(mr(u, v, t, disc), 0, 4095);
                    else val = clamp(cr(u, v, disc), 0, 255);
                    p[y * w + x] = val;
                }
            }
            return p;
        }

        private String modality() { return series.modality(); }

        /** Hounsfield units. */
        private int ct(double u, double v, double t, boolean disc) {
            int hu;
            switch (series.kind) {
                case "CT_HEAD": {
                    if (ell(u, v, 0, 0, .8, .9) > 1) hu = -1000;
                    else if (ell(u, v, 0, 0, .72, .82) > 1) hu = 1200;                      // skull
                    else if (ell(u, v, .12, -.05, .08, .25 - .1 * t) <= 1
                            || ell(u, v, -.12, -.05, .08, .25 - .1 * t) <= 1) hu = 5;      // ventricles
                    else hu = ell(u, v, 0, 0, .45, .55) <= 1 ? 28 : 38;                    // white / grey matter
                    break;
                }
                case "CT_ABD": {
                    double body = ell(u, v, 0, 0, .9, .7);
                    if (body > 1) hu = -1000;
                    else if (body > .8) hu = -100;                                          // fat rim
                    else if (ell(u, v, 0, .45, .1, .1) <= 1) hu = 700;                      // spine
                    else if (ell(u, v, -.35, -.1, .35 - .1 * t, .3) <= 1) hu = 60;          // liver
                    else if (ell(u, v, .45, -.15, .15, .2) <= 1) hu = 50;                   // spleen
                    else if (ell(u, v, .3, .3, .1, .15) <= 1 || ell(u, v, -.3, .3, .1, .15) <= 1) hu = 30;
                    else hu = 20 + (int) (10 * u);
                    break;
                }
                default: {                                                                  // CT_CHEST
                    if (ell(u, v, 0, 0, .85, .65) > 1) hu = -1000;
                    else if (ell(u, v, 0, .45, .1, .1) <= 1) hu = 700;                      // spine
                    else if (ell(u, v, .08, .1, .2, .18) <= 1) hu = 45;                     // heart
                    else if (ell(u, v, .4, -.05, .28, .42 - .1 * t) <= 1
                            || ell(u, v, -.4, -.05, .28, .42 - .1 * t) <= 1) hu = -850;     // lungs
                    else hu = 40 + (int) (10 * u);                                          // soft tissue, gradient
                }
            }
            return disc ? 300 : hu;
        }

        private int mr(double u, double v, double t, boolean disc) {
            boolean t1 = series.kind.equals("MR_T1");
            int s;
            if (ell(u, v, 0, 0, .8, .9) > 1) s = 0;
            else if (ell(u, v, 0, 0, .72, .82) > 1) s = t1 ? 900 : 700;                      // scalp fat
            else if (ell(u, v, .12, -.05, .08, .25 - .1 * t) <= 1
                    || ell(u, v, -.12, -.05, .08, .25 - .1 * t) <= 1) s = t1 ? 150 : 1500;  // CSF
            else if (ell(u, v, 0, 0, .45, .55) <= 1) s = t1 ? 700 : 450;                     // white matter
            else s = t1 ? 500 : 650;                                                         // grey matter
            if (s > 0) s = (int) (s * (1 + 0.15 * v));                                       // coil gradient
            return disc ? 1100 : s;
        }

        private int cr(double u, double v, boolean disc) {
            int s = 10 + (int) (30 * (v + 1) / 2);                                           // background gradient
            if (series.kind.equals("CR_LAT")) {
                if (ell(u, v, 0, .05, .55, .85) <= 1) s = 150;
                if (ell(u, v, -.05, -.05, .35, .5) <= 1) s = 70;
                if (u > .38 && u < .5 && v > -.7 && v < .8) s = 210;                         // spine
            } else {
                if (Math.abs(u) < .8 - .1 * v * v && v > -.8) s = 150;
                if (ell(u, v, .38, -.05, .26, .5) <= 1 || ell(u, v, -.38, -.05, .26, .5) <= 1)
                    s = 60 + (int) (20 * (v + 1) / 2);                                       // lungs
                if (Math.abs(u) < .06 && v > -.8) s = 210;                                   // spine
            }
            return disc ? 240 : s;
        }
    }

    static double ell(double u, double v, double cu, double cv, double ru, double rv) {
        double a = (u - cu) / ru, b = (v - cv) / rv;
        return a * a + b * b;
    }

    static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /** 3x5 digit font, rows top to bottom. */
    static final String[] FONT = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
            "111101111001111"};

    static boolean glyph(String s, int x, int y, int x0, int y0, int sc) {
        if (x < x0 || y < y0 || y >= y0 + 5 * sc) return false;
        int cx = (x - x0) / sc, cy = (y - y0) / sc, d = cx / 4, col = cx % 4;
        return d < s.length() && col < 3 && FONT[s.charAt(d) - '0'].charAt(cy * 3 + col) == '1';
    }

    // ------------------------------------------------------------------ state

    private final HttpServer http;
    private final ExecutorService pool;
    private final String tcsUrl;
    private final boolean useTimestamp;
    private boolean verbose;
    private final SecureRandom random = new SecureRandom();

    /** user id (case-insensitive) -> {id, password, user key}. */
    private final Map<String, String[]> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** live session key -> user id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** keys ended by a forced login elsewhere. */
    private final Set<String> replaced = ConcurrentHashMap.newKeySet();

    private final List<Study> studies = new ArrayList<>();
    private final Map<String, Study> studyByUid = new HashMap<>(), studyByKey = new HashMap<>();
    private final Map<String, Series> seriesByUid = new HashMap<>(), seriesByKey = new HashMap<>();
    private final Map<String, Image> imageByUid = new HashMap<>();
    /** Saved search filters and favourite folders: name (with its !@ levels) -> rule over the data. */
    private final Map<String, Predicate<Study>> filters = new LinkedHashMap<>(), favourites = new LinkedHashMap<>();
    private static final String DEFAULT_FILTER = "Today";
    /** code -> {level, section, title, description}. */
    private final Map<Integer, String[]> errors = new LinkedHashMap<>();

    // ------------------------------------------------------------------ life cycle

    public static PacsServer start(int port, String tcsUrl) { return start(port, tcsUrl, false); }

    public static PacsServer start(int port, String tcsUrl, boolean useTimestamp) {
        try {
            return new PacsServer(port, tcsUrl, useTimestamp);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Builds the data and starts serving at once. port 0 = a free port; tcsUrl null = {@value #DEFAULT_TCS_URL}. */
    public PacsServer(int port, String tcsUrl, boolean useTimestamp) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.tcsUrl = tcsUrl != null ? tcsUrl : DEFAULT_TCS_URL;
        this.useTimestamp = useTimestamp;
        buildUsers();
        buildData();
        buildFolders();
        buildErrors();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/pacs/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread th = new Thread(r, "pacs-stub");
            th.setDaemon(true);
            return th;
        });
        http.setExecutor(pool);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/pacs/PacsServer.java <port> [tcsUrl] [--use-timestamp]");
            System.exit(2);
        }
        String tcs = null;
        boolean ts = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--use-timestamp")) ts = true;
            else tcs = args[i];
        }
        PacsServer s = new PacsServer(Integer.parseInt(args[0]), tcs, ts);
        s.verbose = true;
        System.err.println("PACS stand-in on http://127.0.0.1:" + s.port() + "/pacs  (TCS " + s.tcsUrl
                + ", timestamp check " + (ts ? "on" : "off") + ")");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ data set

    private void buildUsers() {
        users.put("admin", new String[]{"admin", "secret", "1001"});
        users.put("doctor", new String[]{"doctor", "password123", "1002"});
        users.put("WADOINTERFACE", new String[]{"WADOINTERFACE", "DEFAULT_PASSWORD_PLACEHOLDER", "1003"});
    }

    private void buildData() {
        Patient hong = new Patient("P0001", "HONG^GILDONG", "M", LocalDate.of(1979, 3, 12));
        Patient kim = new Patient("P0002", "KIM^YUNA", "F", LocalDate.of(1992, 7, 8));
        Patient lee = new Patient("P0003", "LEE^MINHO", "M", LocalDate.of(1957, 1, 20));

        Study s1 = study(1, hong, LocalDate.of(2024, 1, 15), "10:30:00", "CT", "CHEST", "CT CHEST W/O CONTRAST",
                "RAD", "doctor", 250);
        s1.teaching = true;
        s1.report = new Report("text/plain", "Dr. Kim", "2024-01-15 11:00", "2024-01-15 12:00",
                "Both lungs are clear. No pleural effusion. Heart size is normal. No mediastinal mass.",
                "No acute cardiopulmonary abnormality.", false);
        s1.transcribed = "Dictated by Dr. Kim, transcribed 2024-01-15 11:30.";
        s1.addendum = new Report("text/plain", "Dr. Kim", "2024-01-16 09:00", "2024-01-16 09:30",
                "Addendum: compared with the prior chest film, no interval change.", "No interval change.", false);
        series(s1, "AXIAL 5mm", "CT_CHEST", 8);
        series(s1, "LUNG 5mm", "CT_CHEST", 8).images.forEach(i -> { i.wc = -600; i.ww = 1500; });

        Study s2 = study(2, hong, LocalDate.of(2024, 3, 2), "14:05:00", "MR", "HEAD", "MR BRAIN", "NEURO",
                "admin", 240);
        s2.teaching = true;
        s2.report = new Report("text/xml", "Dr. Park", "2024-03-02 16:20", "2024-03-03 09:00",
                "No abnormal signal intensity in the brain parenchyma. Ventricles are normal in size.",
                "Normal MR of the brain.", true);
        series(s2, "T1 AXIAL", "MR_T1", 6);
        series(s2, "T2 AXIAL", "MR_T2", 6);

        Study s3 = study(3, kim, LocalDate.of(2024, 6, 20), "09:12:00", "CT", "HEAD", "CT BRAIN", "ER",
                "doctor", 230);
        s3.comments = "Headache after a fall. Please compare with the outside MR.";
        s3.report = new Report("text/xml", "Dr. Lee", "2024-06-20 10:00", null,
                "Preliminary: no intracranial haemorrhage.", "Preliminary report, not approved.", false);
        series(s3, "AXIAL 5mm", "CT_HEAD", 6).images.forEach(i -> { i.wc = 40; i.ww = 80; });

        Study s4 = study(4, lee, null, "08:20:00", "CR", "CHEST", "CHEST PA/LAT", "ER", "doctor", 200);
        series(s4, "PA", "CR_PA", 1);
        series(s4, "LAT", "CR_LAT", 1);

        study(5, kim, LocalDate.of(2024, 12, 2), "15:45:00", "MR", "KNEE", "MR KNEE LT (scheduled)", "RAD",
                "admin", 100);

        Study s6 = study(6, lee, LocalDate.of(2023, 11, 5), "16:40:00", "CT", "ABDOMEN", "CT ABDOMEN/PELVIS",
                "RAD", "admin", 240);
        s6.report = new Report("text/xml", "Dr. Kim", "2023-11-05 18:00", "2023-11-06 08:30",
                "Liver, spleen and kidneys are unremarkable. No free fluid.", "No acute abdominal finding.", false);
        series(s6, "AXIAL 5mm", "CT_ABD", 6);
    }

    private Study study(int n, Patient p, LocalDate date, String time, String modality, String bodypart,
                        String desc, String dept, String ref, int examstat) {
        Study s = new Study();
        s.uid = "1.2.3.4.1." + n;
        s.key = String.format("STK%04d", n);
        s.accessNo = String.format("ACC%04d", n);
        s.patient = p;
        s.date = date;
        s.time = time;
        s.modality = modality;
        s.bodypart = bodypart;
        s.desc = desc;
        s.dept = dept;
        s.refPhysician = ref;
        s.examstat = examstat;
        studies.add(s);
        studyByUid.put(s.uid, s);
        studyByKey.put(s.key, s);
        return s;
    }

    private Series series(Study st, String desc, String kind, int count) {
        Series se = new Series();
        se.study = st;
        se.no = st.series.size() + 1;
        se.uid = st.uid + "." + se.no;
        se.key = String.format("SRK%02d%02d", Integer.parseInt(st.key.substring(3)), se.no);
        se.desc = desc;
        se.kind = kind;
        st.series.add(se);
        seriesByUid.put(se.uid, se);
        seriesByKey.put(se.key, se);
        for (int i = 1; i <= count; i++) {
            Image im = new Image();
            im.series = se;
            im.no = i;
            im.uid = se.uid + "." + i;
            switch (se.modality()) {
                case "CT":
                    im.w = 512; im.h = 512; im.bits = 16; im.bitsStored = 12; im.intercept = -1024;
                    im.wc = 40; im.ww = 400; im.spacing = "0.7\\0.7";
                    break;
                case "MR":
                    im.w = 256; im.h = 256; im.bits = 16; im.bitsStored = 12;
                    im.wc = 600; im.ww = 1200; im.spacing = "0.9\\0.9";
                    break;
                default:   // CR: 8-bit, portrait
                    im.w = 400; im.h = 480; im.bits = 8; im.bitsStored = 8;
                    im.wc = 128; im.ww = 256; im.spacing = "0.8\\0.8";
            }
            se.images.add(im);
            imageByUid.put(im.uid, im);
        }
        return se;
    }

    private static boolean hasModality(Study s, String m) { return s.modality.equalsIgnoreCase(m); }

    private void buildFolders() {
        // Order matters to the app: a level "A!@B" must follow "A".
        filters.put(DEFAULT_FILTER, s -> s.date().equals(LocalDate.now()));
        filters.put("CT", s -> hasModality(s, "CT"));
        filters.put("CT!@Head", s -> hasModality(s, "CT") && s.bodypart.equals("HEAD"));
        filters.put("CT!@Chest", s -> hasModality(s, "CT") && s.bodypart.equals("CHEST"));
        filters.put("MR", s -> hasModality(s, "MR"));
        filters.put("Unread", s -> s.examstat < READ_STATUS);

        favourites.put("Teaching", s -> s.teaching);
        favourites.put("Follow-up", s -> s.comments != null);
        favourites.put("Dr.Kim!@Chest", s -> s.bodypart.equals("CHEST"));
        favourites.put("Dr.Kim!@Chest!@2024", s -> s.bodypart.equals("CHEST") && s.date().getYear() == 2024);
        favourites.put("Dr.Kim!@Chest!@2019", s -> s.bodypart.equals("CHEST") && s.date().getYear() == 2019);
        favourites.put("Dr.Kim!@Neuro", s -> s.bodypart.equals("HEAD"));
    }

    private void error(int code, int level, String section, String title, String description) {
        errors.put(code, new String[]{String.valueOf(level), section, title, description});
    }

    private void buildErrors() {
        error(10001, 1, "SEARCH", "Search", "No study found.");
        error(10002, 1, "SEARCH", "Search", "No series found.");
        error(10003, 1, "SEARCH", "Search", "No image found.");
        error(DUPLICATE_LOGIN, 1, "LOGIN", "Login", "This ID is already logged in elsewhere. Log in here and end the other session?");
        error(-1, 2, "NETWORK", "Network", "The request failed.");
        error(-20001, 2, "SESSION", "Session", "No session. Please log in again.");
        error(NO_SESSION, 2, "SESSION", "Session", "The session is invalid or has ended. Please log in again.");
        error(BAD_LOGIN, 2, "LOGIN", "Login", "Invalid user ID or password.");
        error(SESSION_REPLACED, 2, "SESSION", "Session", "This ID has logged in on another device. Please log in again.");
        error(MISSING_PARAM, 2, "REQUEST", "Request", "A required parameter is missing.");
        error(-20035, 2, "LOGIN", "Login", "You have been logged out. Please log in again.");
        error(-20037, 2, "LOGIN", "Login", "The server did not answer the login request.");
        error(-20038, 2, "NETWORK", "Network", "The server did not answer or sent an invalid reply.");
        error(UNKNOWN_REQUEST, 2, "REQUEST", "Request", "Unknown request.");
        error(SERVER_ERROR, 2, "SERVER", "Server", "Internal server error.");
        error(TIMESTAMP_REQUIRED, 2, "SECURITY", "Security", "A timestamp is required for this link.");
        error(TIMESTAMP_INVALID, 2, "SECURITY", "Security", "The link has expired or its timestamp is invalid.");
        error(-20700, 1, "REPORT", "Report", "The report is not final yet.");
        error(-20701, 1, "REPORT", "Report", "No PDF report is available for this study.");
        error(-20702, 1, "REPORT", "Report", "PDF reports are not enabled on this server.");
        String[] d3 = {"Failed to initialise the 3D viewer.", "Failed to connect the 3D session.",
                "Failed to connect to the 3D server.", "The 3D application was closed.",
                "The 3D application failed to launch.", "The 3D session timed out.", "The 3D proxy was closed.",
                "Failed to load the images for 3D.", "Failed to build the 3D volume.",
                "The maximum number of 3D sessions is reached.", "Invalid 3D licence.",
                "The 3D session was disconnected.", "Failed to connect to the image server for 3D.",
                "Failed to connect to the 3D server (TCS).", "The 3D server has no data for this series.",
                "Failed to read the 3D server's data."};
        for (int i = 0; i < d3.length; i++) error(90000 + i, 2, "3D", "3D Viewer", d3[i]);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** Raw query: split on '&', each pair at the first '=', value URL-decoded (UTF-8); the first occurrence wins. */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // keep the raw text
            }
            q.putIfAbsent(k, v);
        }
        return q;
    }

    /** XML reply builder: neutral root, error_code first, elements with null values omitted. */
    static final class Xml {
        final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        final Integer code;

        /** code null = no error_code element (the TCS data check has none). */
        Xml(Integer code) {
            this.code = code;
            t("error_code", code);
        }

        Xml t(String name, Object value) {
            if (value != null) b.append('<').append(name).append('>').append(esc(value.toString())).append("</").append(name).append('>');
            return this;
        }

        Xml open(String name) { b.append('<').append(name).append('>'); return this; }

        Xml close(String name) { b.append("</").append(name).append('>'); return this; }

        byte[] bytes() { return (b + "</response>").getBytes(StandardCharsets.UTF_8); }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String ep = path.substring(ex.getHttpContext().getPath().length()).toLowerCase(Locale.ROOT);
            if (ep.endsWith("/")) ep = ep.substring(0, ep.length() - 1);
            if (!ex.getRequestMethod().equals("GET")) {
                send(ex, 405, "text/plain", "GET only".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (path.toLowerCase(Locale.ROOT).endsWith("/checkdataintcsserver.jsp")) ep = "checkdataintcsserver.jsp";
            try {
                if (ep.equals("pushwado")) pushWado(ex, q);
                else if (ep.equals("getreportpdf")) reportPdf(ex, q);
                else xml(ex, ep, dispatch(ep, q, ex));
            } catch (RuntimeException e) {
                e.printStackTrace();
                xml(ex, ep, new Xml(SERVER_ERROR));
            }
        }
    }

    private Xml dispatch(String ep, Map<String, String> q, HttpExchange ex) {
        switch (ep) {    // no session needed
            case "geterrormessages": return errorTable(q);
            case "login": return login(q);
            case "comparetimestamp": return compareTimestamp(q);   // runs before login (external call)
            case "checkdataintcsserver.jsp": return checkTcs(q);
            default: break;
        }
        String key = q.get("session_key"), user = key == null ? null : sessions.get(key);
        if (user == null) return new Xml(key != null && replaced.contains(key) ? SESSION_REPLACED : NO_SESSION);
        switch (ep) {
            case "logout": return logout(key);
            case "getserverstoredinformation": return storedInfo(ex);
            case "getuserprofile": return userProfile(user, ex);
            case "searchstudy": return studyList(search(q, user));
            case "searchfilterstudy": return studyList(folder(filters, q.getOrDefault("searchfilter", DEFAULT_FILTER)));
            case "searchfavoritestudy": return studyList(folder(favourites, q.get("favoritefolder")));
            case "searchrelatedstudy": return studyList(related(q.get("ptid")));
            case "searchseries": return seriesList(q);
            case "searchimage": return imageList(q);
            case "getinstancecount": return instanceCount(q);
            case "getreport": return report(q);
            case "getstudycomments": return comments(q);
            case "getstudythumbnailuid": return thumbnail(q, true);
            case "getseriesthumbnailuid": return thumbnail(q, false);
            case "auditlog": return log("AuditLog", user, q);
            case "writetimelog": return log("writetimelog", user, q);
            default: return new Xml(UNKNOWN_REQUEST);
        }
    }

    private void xml(HttpExchange ex, String ep, Xml x) throws IOException {
        if (verbose) System.err.println("GET " + ep + " -> " + (x.code != null ? x.code : x.b.substring(x.b.lastIndexOf("<response>") + 10)));
        send(ex, 200, "text/xml; charset=UTF-8", x.bytes());
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void binaryError(HttpExchange ex, String ep, int status, String why) throws IOException {
        if (verbose) System.err.println("GET " + ep + " -> HTTP " + status + " (" + why + ")");
        send(ex, status, "text/plain", why.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ endpoints: login, session, settings

    private Xml errorTable(Map<String, String> q) {
        Xml x = new Xml(OK).t("version", "1.0.0.2").open("errors");
        errors.forEach((code, e) -> x.open("error").t("code", code).t("level", e[0]).t("section", e[1])
                .open("message").t("language", "en").t("regional", "US").t("title", e[2]).t("description", e[3])
                .close("message").close("error"));
        return x.close("errors");
    }

    /** AES/CBC/PKCS5 decrypt of the URL-decoded text taken as ISO-8859-1 bytes; null if it does not decrypt. */
    static String decryptPassword(String decoded) {
        if (decoded == null) return null;
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(new byte[16]));
            return new String(c.doFinal(decoded.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.US_ASCII);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private Xml login(Map<String, String> q) {
        String[] u = q.get("id") == null ? null : users.get(q.get("id"));
        String pwd = decryptPassword(q.get("pwd"));
        if (u == null || !u[1].equals(pwd)) return new Xml(BAD_LOGIN);
        synchronized (sessions) {
            List<String> live = sessions.entrySet().stream().filter(e -> e.getValue().equals(u[0]))
                    .map(Map.Entry::getKey).collect(Collectors.toList());
            if (!live.isEmpty() && !"y".equalsIgnoreCase(q.get("force"))) return new Xml(DUPLICATE_LOGIN);
            for (String old : live) {
                sessions.remove(old);
                replaced.add(old);
            }
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 24; i++) key.append(alphabet.charAt(random.nextInt(alphabet.length())));
            sessions.put(key.toString(), u[0]);
            return new Xml(OK).t("sessionkey", key);
        }
    }

    private Xml logout(String key) {
        sessions.remove(key);
        return new Xml(OK);
    }

    /**
     * value: the link's decrypted `dt` as the app sends it, raw (PACSClientCompareTimeStamp puts it into the URL
     * unencoded), so only URL-safe forms arrive: epoch seconds/millis, yyyyMMddHHmmss[SSS], or
     * yyyy-MM-ddTHH:mm:ss (local time). A space would end the request line, so yyyy-MM-dd HH:mm:ss cannot be used.
     */
    private Xml compareTimestamp(Map<String, String> q) {
        String v = q.get("value");
        if (v == null || v.isBlank()) return new Xml(TIMESTAMP_REQUIRED);
        Instant when = parseTimestamp(v.trim());
        if (when == null) return new Xml(TIMESTAMP_INVALID);
        boolean fresh = Duration.between(when, Instant.now()).abs().compareTo(TIMESTAMP_TOLERANCE) <= 0;
        return new Xml(fresh ? OK : TIMESTAMP_INVALID);
    }

    static Instant parseTimestamp(String v) {
        ZoneId zone = ZoneId.systemDefault();
        try {
            if (v.matches("\\d+")) {
                switch (v.length()) {
                    case 10: return Instant.ofEpochSecond(Long.parseLong(v));
                    case 13: return Instant.ofEpochMilli(Long.parseLong(v));
                    case 14: return LocalDateTime.parse(v, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).atZone(zone).toInstant();
                    case 17: return LocalDateTime.parse(v, DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")).atZone(zone).toInstant();
                    default: return null;
                }
            }
            return LocalDateTime.parse(v.replace(' ', 'T')).atZone(zone).toInstant();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Xml storedInfo(HttpExchange ex) {
        Xml x = new Xml(OK);
        x.open("modalitylist");
        for (String[] m : new String[][]{{"CT", "Computed Tomography"}, {"MR", "Magnetic Resonance"}, {"CR", "Computed Radiography"}})
            x.open("code_info").t("code", m[0]).t("desc", m[1]).close("code_info");
        x.close("modalitylist").open("deptlist");
        for (String[] d : new String[][]{{"RAD", "Radiology"}, {"NEURO", "Neurology"}, {"ER", "Emergency"}})
            x.open("code_info").t("code", d[0]).t("desc", d[1]).close("code_info");
        x.close("deptlist").open("examstatlist");
        for (String[] e : new String[][]{{"100", "Scheduled"}, {"200", "Unread"}, {"230", "Preliminary"}, {"240", "Read"}, {"250", "Approved"}})
            x.open("code_info").t("code", e[0]).t("desc", e[1]).close("code_info");
        x.close("examstatlist").open("windowingpresetlist");
        for (String[] p : new String[][]{{"Lung", "1500", "-600", "CT"}, {"Abdomen", "400", "40", "CT"},
                {"Bone", "2000", "300", "CT"}, {"Brain", "80", "40", "CT"}, {"Brain", "1200", "600", "MR"}})
            x.open("preset").t("title", p[0]).t("width", p[1]).t("level", p[2]).t("modalitycode", p[3]).close("preset");
        x.close("windowingpresetlist").open("profiles");
        String[][] profiles = {{"WORKLIST", "DATE_FORMAT", "YYYY-mm-DD"}, {"MOBILE", "USE_REPORT", "T"},
                {"MOBILE", "USE_SMS_EXAM", "T"}, {"MOBILE", "USE_EMAILING", "T"}, {"MOBILE", "USE_MY_FOLDER", "T"},
                {"MOBILE", "USE_SEARCH_FILTER", "T"}, {"MOBILE", "USE_FAVORITE_FOLDER", "T"},
                {"MOBILE", "USE_CPACS_PDF_REPORT", "T"}, {"MOBILE", "DISPLAY_REPORTICON_STATUS", "230"},
                {"MOBILE", "MAX_JPEG_IMAGE_SIZE", "1024"},
                {"SECURITY", "EXTERNAL_INTERFACE_USE_TIMESTAMP", useTimestamp ? "T" : "F"},
                {"THINCLIENTSERVICE", "TCS_MOBILE_SERVER", tcsUrl}};
        for (String[] p : profiles) x.open("profile").t("section", p[0]).t("entry", p[1]).t("value", p[2]).close("profile");
        x.close("profiles");
        x.open("serverinfo").open("wadoserver").t("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/pacs")
                .close("wadoserver").close("serverinfo");
        x.open("searchfilterlist");
        for (String name : filters.keySet())
            x.open("searchfilter").t("name", name).t("defaultsearchfilter", name.equals(DEFAULT_FILTER) ? "true" : null)
                    .t("search_filter_lock", "false").close("searchfilter");
        x.close("searchfilterlist").open("favoritefolderlist");
        for (String name : favourites.keySet()) x.open("favoritefolder").t("name", name).close("favoritefolder");
        return x.close("favoritefolderlist");
    }

    private Xml userProfile(String user, HttpExchange ex) {
        Xml x = new Xml(OK);
        String[][] entries = {{"USE_3D_MOBILE", "T"}, {"USER_IP", ex.getRemoteAddress().getAddress().getHostAddress()},
                {"USER_KEY", users.get(user)[2]}};
        for (String[] e : entries) x.open("profile").t("section", "MOBILE").t("entry", e[0]).t("value", e[1]).close("profile");
        return x;
    }

    private Xml log(String what, String user, Map<String, String> q) {
        if (verbose) System.err.println(what + " by " + user + ": " + q.entrySet().stream()
                .filter(e -> !e.getKey().equalsIgnoreCase("session_key")).map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(", ")));
        return new Xml(OK);
    }

    // ------------------------------------------------------------------ endpoints: studies

    /** Case-insensitive match of a typed text against a field: '*' is a wildcard, '^' and spaces are ignored. */
    static boolean like(String field, String typed) {
        String f = field.toUpperCase(Locale.ROOT).replaceAll("[\\^ ]", "");
        String t = typed.toUpperCase(Locale.ROOT).replaceAll("[\\^ ]", "");
        String re = Arrays.stream(t.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
        return Pattern.compile(re).matcher(f).find();
    }

    static String digits(String s) { return s.replaceAll("[^0-9]", ""); }

    private List<Study> search(Map<String, String> q, String user) {
        Predicate<Study> p = s -> true;
        String v;
        if ((v = q.get("ptname")) != null && !v.isEmpty()) { String t = v; p = p.and(s -> like(s.patient.name(), t)); }
        if ((v = q.get("ptid")) != null && !v.isEmpty()) { String t = v; p = p.and(s -> like(s.patient.id(), t)); }
        if ((v = q.get("bodypart")) != null && !v.isEmpty()) { String t = v; p = p.and(s -> like(s.bodypart, t)); }
        if ((v = q.get("dept")) != null && !v.isEmpty()) { String t = v; p = p.and(s -> s.dept.equalsIgnoreCase(t)); }
        if ((v = q.get("modality")) != null) {
            List<String> mods = Arrays.stream(v.split("[\\\\,]")).map(String::trim)
                    .filter(m -> !m.isEmpty() && !m.equalsIgnoreCase("ALL") && !m.equals("*")).collect(Collectors.toList());
            if (!mods.isEmpty()) p = p.and(s -> mods.stream().anyMatch(m -> hasModality(s, m)));
        }
        if ((v = q.get("study_date")) != null) {
            String[] r = v.split("\\|", -1);
            String from = digits(r[0]), to = r.length > 1 ? digits(r[1]) : from;
            p = p.and(s -> {
                String d = digits(s.date().toString());
                return (from.isEmpty() || d.compareTo(from) >= 0) && (to.isEmpty() || d.compareTo(to) <= 0);
            });
        }
        if ((v = q.get("status")) != null) {
            if (v.trim().equalsIgnoreCase("read")) p = p.and(s -> s.examstat >= READ_STATUS);
            else if (v.trim().equalsIgnoreCase("unread")) p = p.and(s -> s.examstat < READ_STATUS);
        }
        if ((v = q.get("ref_physician")) != null && v.trim().equalsIgnoreCase("me"))
            p = p.and(s -> s.refPhysician.equalsIgnoreCase(user));
        if ((v = q.get("accessno")) != null && !v.isEmpty()) { String t = v; p = p.and(s -> s.accessNo.equalsIgnoreCase(t)); }
        if ((v = q.get("study_key")) != null && !v.isEmpty()) { String t = v; p = p.and(s -> s.key.equals(t)); }
        if ((v = q.get("study_instance_uid")) != null && !v.isEmpty()) { String t = v; p = p.and(s -> s.uid.equals(t)); }
        if ((v = q.get("searchfilter")) != null && !v.isEmpty()) {
            Predicate<Study> f = filters.getOrDefault(v.replace(" > ", "!@"), s -> false);
            p = p.and(f);
        }
        // cc and external are accepted and ignored.
        return select(p);
    }

    /** Studies matching a saved filter or favourite folder; no name = the union of all of them. */
    private List<Study> folder(Map<String, Predicate<Study>> rules, String name) {
        if (name == null || name.isEmpty()) return select(s -> rules.values().stream().anyMatch(r -> r.test(s)));
        return select(rules.getOrDefault(name.replace(" > ", "!@"), s -> false));
    }

    private List<Study> related(String ptid) {
        return ptid == null || ptid.isEmpty() ? List.of() : select(s -> s.patient.id().equalsIgnoreCase(ptid.trim()));
    }

    /** Newest first. */
    private List<Study> select(Predicate<Study> p) {
        return studies.stream().filter(p).sorted(Comparator.comparing(Study::datetime).reversed()).collect(Collectors.toList());
    }

    private Xml studyList(List<Study> list) {
        if (list.isEmpty()) return new Xml(NO_DATA);
        Xml x = new Xml(OK).open("studylist");
        for (Study s : list) {
            Image th = s.firstImage();
            x.open("study_info").t("uid", s.uid).t("study_key", s.key).t("accessno", s.accessNo)
                    .t("datetime", s.datetime()).t("modalities", s.modality).t("bodyparts", s.bodypart)
                    .t("seriescnt", s.series.size()).t("instcnt", s.instCount()).t("ptname", s.patient.name())
                    .t("ptid", s.patient.id()).t("sex", s.patient.sex()).t("age", s.age()).t("desc", s.desc)
                    .t("hasreport", s.report != null ? 1 : 0).t("hasstudycomments", s.comments != null)
                    .t("examstat", s.examstat).t("thumbnail_uid", th == null ? null : th.uid).close("study_info");
        }
        return x.close("studylist");
    }

    private Xml seriesList(Map<String, String> q) {
        Study st = studyByUid.get(q.get("uid"));
        String key = q.get("series_key");
        if (st == null) return new Xml(q.get("uid") == null ? MISSING_PARAM : NO_DATA);
        List<Series> list = st.series.stream().filter(se -> key == null || key.isEmpty() || se.key.equals(key))
                .collect(Collectors.toList());
        if (list.isEmpty()) return new Xml(NO_DATA);
        Xml x = new Xml(OK).open("serieslist");
        for (Series se : list) {
            String time = LocalDateTime.parse(st.date() + "T" + st.time).plusMinutes(se.no).format(DATETIME);
            x.open("series_info").t("uid", se.uid).t("series_key", se.key).t("seriesno", se.no)
                    .t("datetime", time).t("modality", se.modality())
                    .t("bodypart", st.bodypart).t("instcnt", se.images.size()).t("desc", se.desc)
                    .t("thumbnail_uid", se.images.isEmpty() ? null : se.images.get(0).uid).close("series_info");
        }
        return x.close("serieslist");
    }

    private Xml imageList(Map<String, String> q) {
        Series se = seriesByUid.get(q.get("uid"));
        if (se == null) return new Xml(q.get("uid") == null ? MISSING_PARAM : NO_DATA);
        if (se.images.isEmpty()) return new Xml(NO_DATA);
        Xml x = new Xml(OK).open("imagelist");
        for (Image im : se.images) {
            boolean cr = se.modality().equals("CR");
            x.open("image_info").t("uid", im.uid).t("imageno", im.no).t("windowcenter", im.wc).t("windowwidth", im.ww)
                    .t("pixelspacing", im.spacing).t("width", im.w).t("height", im.h).t("framecnt", 1)
                    .t("rescaleslope", im.slope).t("rescaleintercept", im.intercept).t("bitsallocated", im.bits)
                    .t("bitsstored", im.bitsStored).t("photometricinterpretation", "MONOCHROME2")
                    .t("dicomfilepath", im.dicomPath()).t("pixelrepresentation", 0)
                    .t("imager_pixel_spacing", cr ? "0.88\\0.88" : null)
                    .t("distance_source_to_detector", cr ? "1800" : null)
                    .t("distance_source_to_Patient", cr ? "1636" : null)
                    .t("estimated_radiographic_magnification_factor", cr ? "1.1" : null)
                    .t("pixel_aspext_ratio", "1\\1").t("manufacturer", "STANDIN").close("image_info");
        }
        return x.close("imagelist");
    }

    private Xml instanceCount(Map<String, String> q) {
        Series se = seriesByKey.get(q.get("series_key"));
        if (se == null) return new Xml(q.get("series_key") == null ? MISSING_PARAM : NO_DATA);
        return new Xml(OK).t("instance_count", se.images.size());
    }

    private Xml report(Map<String, String> q) {
        Study st = studyByUid.get(q.get("uid"));
        if (st == null || st.report == null) return new Xml(NO_DATA);
        Xml x = new Xml(OK).open("reportlist");
        for (Report r : st.addendum == null ? List.of(st.report) : List.of(st.report, st.addendum))
            x.open("report_info").t("ptname", st.patient.name())
                .t("ptid", st.patient.id()).t("reportername", r.reporter()).t("createdttm", r.created())
                .t("approvaldttm", r.approved()).t("reporttext", r.text()).t("conclusion", r.conclusion())
                .t("transcribedmessage", r == st.report ? st.transcribed : null)
                .t("reporttype", r.type()).t("examstatus", st.examstat).t("hasreportpdf", r.pdf() ? 1 : 0)
                .close("report_info");
        return x.close("reportlist");
    }

    private Xml comments(Map<String, String> q) {
        Study st = studyByKey.get(q.get("study_key"));
        if (st == null) return new Xml(q.get("study_key") == null ? MISSING_PARAM : NO_DATA);
        return st.comments == null ? new Xml(NO_DATA) : new Xml(OK).t("study_comments", st.comments);
    }

    private Xml thumbnail(Map<String, String> q, boolean study) {
        String uid = q.get("uid");
        Image im = null;
        if (study && studyByUid.containsKey(uid)) im = studyByUid.get(uid).firstImage();
        if (!study && seriesByUid.containsKey(uid)) im = seriesByUid.get(uid).images.stream().findFirst().orElse(null);
        if (im == null) return new Xml(NO_DATA);
        return new Xml(OK).open("thumbnail").open("thumbnail_info").t("uid", uid).t("thumbnail_uid", im.uid)
                .close("thumbnail_info").close("thumbnail");
    }

    /** tcs-protocol.md §1.2: DataSource = [seriesUID@]studyUID@localhost@openstudy; YES when that CT/MR data exists. */
    private Xml checkTcs(Map<String, String> q) {
        String[] parts = q.getOrDefault("DataSource", "").split("@");
        boolean yes = false;
        if (parts.length >= 3) {
            boolean withSeries = parts.length >= 4;
            Study st = studyByUid.get(withSeries ? parts[1] : parts[0]);
            if (st != null) {
                yes = st.series.stream().anyMatch(se -> (!withSeries || se.uid.equals(parts[0]))
                        && (se.modality().equals("CT") || se.modality().equals("MR")) && !se.images.isEmpty());
            }
        }
        return new Xml(null).t("HasURL", yes ? "YES" : "NO");
    }

    // ------------------------------------------------------------------ binary endpoints

    /** Output size for a requested width, derived as the client does (CoreImageUtils.getAspectFitScale). */
    static int[] outputSize(int w0, int h0, int columns) {
        if (columns <= 0) return new int[]{w0, h0};
        for (int pass = 0; pass < 2; pass++) {                 // prefer a box size that is a multiple of 4
            for (int m = Math.max(w0, h0); m >= 1; m--) {
                if (pass == 0 && m % 4 != 0) continue;
                int[] fit = fit(m, w0, h0);
                if (fit[0] == columns) return fit;
            }
        }
        return new int[]{columns, Math.max(1, (int) ((float) h0 * columns / w0))};
    }

    static int[] fit(float box, int iw, int ih) {
        int w, h;
        if (iw > box || ih > box) {
            float scale = Math.min(box / ih, box / iw);
            w = (int) (iw * scale);
            h = (int) (ih * scale);
        } else {
            w = iw;
            h = ih;
        }
        if (w % 4 != 0) w = w - (w % 4) + 4;
        return new int[]{w, h};
    }

    static int parseInt(String s, int dflt) {
        try {
            return s == null ? dflt : (int) Math.round(Double.parseDouble(s.trim()));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private void pushWado(HttpExchange ex, Map<String, String> q) throws IOException {
        Image im = imageByUid.get(q.get("objectUID"));
        String type = q.getOrDefault("contentType", "image/jpeg");
        int frame = parseInt(q.get("frameNumber"), 0);
        if (im == null || frame != 0) {
            binaryError(ex, "PushWADO", 404, "no such image or frame");
            return;
        }
        int[] size = outputSize(im.w, im.h, parseInt(q.get("columns"), im.w));
        int w = size[0], h = size[1];
        int[] src = im.pixels(), px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                px[y * w + x] = src[Math.min(im.h - 1, (int) ((y + .5) * im.h / h)) * im.w
                        + Math.min(im.w - 1, (int) ((x + .5) * im.w / w))];
        byte[] body;
        if (type.equalsIgnoreCase("application/raw")) {
            int bpp = im.bits / 8;
            body = new byte[w * h * bpp];
            for (int i = 0; i < px.length; i++) {
                body[i * bpp] = (byte) px[i];
                if (bpp == 2) body[i * 2 + 1] = (byte) (px[i] >> 8);
            }
        } else if (type.equalsIgnoreCase("image/jpeg")) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            int[] gray = new int[px.length];
            if (im.bits == 8) {
                System.arraycopy(px, 0, gray, 0, px.length);   // the client windows 8-bit images itself
            } else {
                double wc = parseInt(q.get("windowCenter"), im.wc), ww = parseInt(q.get("windowWidth"), im.ww);
                if (ww <= 0) {
                    wc = im.wc;
                    ww = im.ww;
                }
                for (int i = 0; i < px.length; i++) {
                    double v = px[i] * im.slope + im.intercept;
                    gray[i] = clamp((int) Math.round(((v - wc) / ww + 0.5) * 255), 0, 255);
                }
            }
            img.getRaster().setPixels(0, 0, w, h, gray);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            body = out.toByteArray();
        } else {
            binaryError(ex, "PushWADO", 415, "unsupported contentType " + type);
            return;
        }
        if (verbose) System.err.println("GET PushWADO " + im.uid + " " + type + " " + w + "x" + h + " -> " + body.length + " bytes");
        send(ex, 200, type.toLowerCase(Locale.ROOT), body);
    }

    private void reportPdf(HttpExchange ex, Map<String, String> q) throws IOException {
        String key = q.get("session_key");
        if (key == null || !sessions.containsKey(key)) {
            binaryError(ex, "GetReportPdf", 403, "no session");
            return;
        }
        Study st = studyByUid.get(q.get("uid"));
        if (st == null || st.report == null || !st.report.pdf()) {
            binaryError(ex, "GetReportPdf", 404, "no PDF report");
            return;
        }
        Report r = st.report;
        byte[] pdf = pdf(List.of("Radiology report", "",
                "Patient: " + st.patient.name() + " (" + st.patient.id() + ")",
                "Study: " + st.desc + ", " + st.datetime() + ", accession " + st.accessNo,
                "Reported by " + r.reporter() + " on " + r.created() + (r.approved() == null ? "" : ", approved " + r.approved()),
                "", "Findings: " + r.text(), "", "Conclusion: " + r.conclusion()));
        if (verbose) System.err.println("GET GetReportPdf " + st.uid + " -> " + pdf.length + " bytes");
        send(ex, 200, "application/pdf", pdf);
    }

    /** A one-page PDF 1.4 with the given lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 790 Td 16 TL\n");
        for (String l : lines) {
            String safe = l.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            text.append('(').append(safe).append(") Tj T*\n");
        }
        text.append("ET\n");
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "endstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) out.append(String.format("%010d 00000 n \n", off));
        out.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
