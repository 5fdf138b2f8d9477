/*
 * STAND-IN PC: a small replacement for the PC program that the phone app pairs with, which is not
 * part of this project. It serves the phone's HTTPS API on 127.0.0.1 with a self-signed
 * certificate that it makes (keytool), keeps every state in memory and prints every call it gets.
 * Typed commands queue the PC's requests for the paired phones (type "help").
 */
package it.protime.deskmanager.pc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class Pc {
    public static final String PASSWORD = "deskmanager";
    private static final JSONObject CLOSE = new JSONObject();

    /** A paired phone: its name, its push token and the events queued for its channel. */
    public static class Phone {
        public final String key;
        public final String name;
        public volatile String fcm;
        public volatile boolean revoked;
        final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();

        Phone(String key, String name, String fcm) {
            this.key = key;
            this.name = name;
            this.fcm = fcm;
        }
    }

    /** A request of the PC that waits for the phone's answer. */
    public static class Request {
        public final JSONObject event;
        public volatile boolean closed;
        /** The phone's answer, null while none came. */
        public volatile JSONObject answer;

        Request(JSONObject event) {
            this.event = event;
        }
    }

    public final String id;
    public final String name;
    private final File uploads;
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger ids = new AtomicInteger();
    /** Pairing codes and their expiry. */
    private final Map<String, Long> codes = new ConcurrentHashMap<>();
    public final Map<String, Phone> phones = new ConcurrentHashMap<>();
    public final Map<String, Request> requests = new ConcurrentHashMap<>();
    /** Files offered by "file" events, by id. */
    private final Map<String, File> offered = new ConcurrentHashMap<>();
    /** What the phones sent: crash reports and uploaded files' names. */
    public final List<JSONObject> crashes = new CopyOnWriteArrayList<>();
    public final List<String> uploaded = new CopyOnWriteArrayList<>();

    public Pc(File keystore, int port, String name, File uploads) throws Exception {
        this.id = hex(6);
        this.name = name;
        this.uploads = uploads;
        certificate(keystore);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        for (Phone p : phones.values()) p.events.add(CLOSE);
        server.stop(0);
    }

    /** Makes the self-signed certificate of 127.0.0.1 with the JDK's keytool, once. */
    public static void certificate(File keystore) throws Exception {
        if (keystore.exists()) return;
        keystore.getAbsoluteFile().getParentFile().mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "pc", "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
            "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD)
            .inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
    }

    /** A new one-time pairing code, valid for five minutes; returns both link forms. */
    public String[] newCode() {
        String code = hex(4);
        codes.put(code, System.currentTimeMillis() + 5 * 60_000);
        return new String[] {
            "deskmanager://pair?url=" + url() + "&code=" + code, url() + "/phone/link?c=" + code, code};
    }

    /** Runs a console command; returns what it printed. */
    public String command(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        String[] parts = arg.split("\\s*\\|\\s*");
        JSONObject e = new JSONObject().put("kind", w[0]).put("id", "r" + ids.incrementAndGet());
        switch (w[0]) {
            case "code": {
                String[] links = newCode();
                return "pairing links:\n  " + links[0] + "\n  " + links[1];
            }
            case "phones": {
                StringBuilder out = new StringBuilder();
                phones.values().forEach(p -> out.append(p.name).append(p.revoked ? " (revoked)\n" : "\n"));
                return out.toString();
            }
            case "revoke":
                for (Phone p : phones.values()) {
                    if (arg.isEmpty() || p.name.equals(arg)) {
                        p.revoked = true;
                        p.events.add(CLOSE);
                    }
                }
                return "revoked";
            case "alert":
                e.put("title", parts.length > 1 ? parts[0] : name).put("text", parts[parts.length - 1]);
                break;
            case "text":
                e.put("title", "").put("text", arg);
                break;
            case "file": {
                File f = new File(arg);
                if (!f.isFile()) return "no such file: " + arg;
                offered.put(e.getString("id"), f);
                e.put("name", f.getName()).put("size", f.length());
                break;
            }
            case "question":
                e.put("text", parts[0]).put("options", new JSONArray(List.of(parts).subList(1, parts.length)));
                break;
            case "approval":
                e.put("operation", parts[0]).put("command", parts.length > 1 ? parts[1] : "")
                    .put("expires", System.currentTimeMillis() + 1000L * (parts.length > 2 ? Long.parseLong(parts[2]) : 120));
                break;
            case "position":
                e.put("text", arg);
                break;
            case "sms_read": {
                String[] n = arg.split("\\s+");
                e.put("number", n[0]).put("count", n.length > 1 ? Integer.parseInt(n[1]) : 10);
                break;
            }
            case "sms_send":
                e.put("number", parts[0]).put("message", parts.length > 1 ? parts[1] : "");
                break;
            case "question_closed":
            case "approval_closed": {
                Request r = requests.get(arg);
                if (r == null) return "no request " + arg;
                r.closed = true;
                e.put("id", arg);
                break;
            }
            default:
                return "commands: code | phones | revoke [phone] | alert [title |] text | text TEXT | file PATH"
                    + " | question TEXT | option | ... | approval OPERATION | COMMAND [| seconds] | position TEXT"
                    + " | sms_read NUMBER [count] | sms_send NUMBER | MESSAGE | question_closed ID | approval_closed ID";
        }
        if (!w[0].endsWith("_closed")) requests.put(e.getString("id"), new Request(e));
        for (Phone p : phones.values()) if (!p.revoked) p.events.add(e);
        return "queued " + e;
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] raw = x.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        try {
            if (path.equals("/phone/pair")) {
                pair(x, new JSONObject(body));
                return;
            }
            String auth = x.getRequestHeaders().getFirst("Authorization");
            Phone phone = auth == null ? null : phones.get(auth.replace("Bearer ", ""));
            if (phone == null || phone.revoked) {
                answer(x, 401, new JSONObject().put("error", "not paired"));
                return;
            }
            if (path.equals("/phone/events")) {
                events(x, phone);
                return;
            }
            if (path.equals("/phone/upload")) {
                upload(x, raw);
                return;
            }
            if (path.startsWith("/phone/file/")) {
                File f = offered.get(path.substring("/phone/file/".length()));
                if (f == null) answer(x, 404, new JSONObject().put("error", "no such file"));
                else send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                return;
            }
            if (path.equals("/phone/") || path.equals("/phone")) {
                send(x, 200, "text/html; charset=utf-8", PAGE.getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject j = new JSONObject(body.isEmpty() ? "{}" : body);
            switch (path) {
                case "/phone/state":
                    answer(x, 200, new JSONObject().put("id", id).put("pc", name).put("phone", phone.name));
                    break;
                case "/phone/fcm":
                    phone.fcm = j.optString("fcm");
                    answer(x, 200, new JSONObject());
                    break;
                case "/phone/crash":
                    crashes.add(j);
                    answer(x, 200, new JSONObject());
                    break;
                case "/phone/approval": {
                    Request r = open(j.optString("id"), "approval");
                    if (r == null) {
                        answer(x, 410, new JSONObject().put("error", "the request is closed"));
                        break;
                    }
                    r.answer = j;
                    r.closed = true;
                    boolean late = System.currentTimeMillis() > r.event.getLong("expires");
                    System.out.println("DECISION " + r.event.getString("id") + ": " + j.optString("decision") + (late ? " (late)" : ""));
                    answer(x, 200, new JSONObject().put("late", late));
                    break;
                }
                case "/phone/answer": {
                    Request r = requests.get(j.optString("id"));
                    if (r != null && r.answer != null) answer(x, 409, new JSONObject().put("error", "already answered"));
                    else if (open(j.optString("id"), "question") == null) answer(x, 410, new JSONObject().put("error", "the question is closed"));
                    else {
                        r.answer = j;
                        r.closed = true;
                        answer(x, 200, new JSONObject());
                    }
                    break;
                }
                case "/phone/location":
                case "/phone/sms": {
                    Request r = open(j.optString("id"), path.equals("/phone/location") ? "position" : "sms");
                    if (r == null) {
                        answer(x, 410, new JSONObject().put("error", "the request is closed"));
                        break;
                    }
                    r.answer = j;
                    r.closed = true;
                    answer(x, 200, new JSONObject());
                    break;
                }
                default:
                    answer(x, 404, new JSONObject().put("error", "unknown path"));
            }
            // What the phone sent with it: an answer, a decision, a position, an SMS result, a report, a token.
            if (!body.isEmpty()) System.out.println("   sent " + j);
        } catch (Exception e) {
            answer(x, 400, new JSONObject().put("error", String.valueOf(e.getMessage())));
        }
    }

    /** The open request of that id and kind ("sms" stands for both SMS kinds). */
    private Request open(String id, String kind) {
        Request r = requests.get(id);
        return r != null && !r.closed && r.event.getString("kind").startsWith(kind) ? r : null;
    }

    private void pair(HttpExchange x, JSONObject j) throws IOException {
        Long expiry = codes.remove(j.optString("code"));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            answer(x, 403, new JSONObject().put("error", "the code is expired or was already used"));
            return;
        }
        Phone p = new Phone(hex(16), j.optString("name"), j.optString("fcm"));
        phones.put(p.key, p);
        answer(x, 200, new JSONObject().put("key", p.key).put("id", id).put("pc", name));
    }

    /** The phone's channel: one "data:" line an event, open until one side closes it. */
    private void events(HttpExchange x, Phone phone) throws IOException {
        System.out.println("<- channel of " + phone.name + " opened");
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        try (OutputStream out = x.getResponseBody()) {
            while (!phone.revoked) {
                JSONObject e = phone.events.poll(15, TimeUnit.SECONDS);
                if (e == CLOSE) break;
                // A comment line when nothing came: a closed channel shows at the next write.
                out.write((e == null ? ":\n\n" : "data: " + e + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The phone went away.
        }
        System.out.println("<- channel of " + phone.name + " closed");
    }

    /** Saves the body under its X-Filename; a name already taken gets a number. */
    private void upload(HttpExchange x, byte[] data) throws IOException {
        String requested = new File(URLDecoder.decode(x.getRequestHeaders().getFirst("X-Filename"), StandardCharsets.UTF_8)).getName();
        uploads.mkdirs();
        int dot = requested.lastIndexOf('.') > 0 ? requested.lastIndexOf('.') : requested.length();
        File f = new File(uploads, requested);
        for (int n = 1; f.exists(); n++) {
            f = new File(uploads, requested.substring(0, dot) + " (" + n + ")" + requested.substring(dot));
        }
        Files.write(f.toPath(), data);
        uploaded.add(f.getName());
        answer(x, 200, new JSONObject().put("ok", true).put("name", f.getName()));
    }

    private void answer(HttpExchange x, int code, JSONObject j) throws IOException {
        send(x, code, "application/json", j.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange x, int code, String type, byte[] data) throws IOException {
        System.out.println("<- " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code
            + (type.startsWith("application/json") ? " " + new String(data, StandardCharsets.UTF_8) : ""));
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(data);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v));
        return s.toString();
    }

    /** The PC's page for the phone: it calls the app's DMApp bridge. */
    private static final String PAGE = "<!doctype html><html><head><meta charset=utf-8><title>PC</title></head><body>"
        + "<h1>PC</h1><p id=key></p><p id=sms></p><pre id=log></pre>"
        + "<section id=imp hidden><button onclick=closeSettings()>Close</button></section>"
        + "<button onclick=\"document.getElementById('imp').hidden=false\">Settings</button>"
        + "<button onclick=\"DMApp.requestUnlock('Confirm on the phone','s1')\">Unlock</button>"
        + "<button onclick=\"DMApp.smsSet('read',true)\">SMS read on</button>"
        + "<button onclick=\"DMApp.smsSet('send',true)\">SMS send on</button>"
        + "<input type=file multiple>"
        + "<script>function log(t){document.getElementById('log').textContent+=t+'\\n'}"
        + "function closeSettings(){document.getElementById('imp').hidden=true}"
        + "function unlockResult(n,ok){log('unlock '+n+': '+ok)}"
        + "window.onEvent=function(e){log(JSON.stringify(e))};"
        + "document.getElementById('key').textContent=DMApp.key()?'paired':'not paired';"
        + "document.getElementById('sms').textContent=DMApp.smsState();</script></body></html>";

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("--certificate")) {
            certificate(new File(args[1]));
            return;
        }
        int port = 8443;
        String name = "Stand-in PC";
        File keystore = new File("stubs/pc/target/pc.p12");
        File uploads = new File("stubs/pc/target/uploads");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--name": name = args[i + 1]; break;
                case "--keystore": keystore = new File(args[i + 1]); break;
                case "--uploads": uploads = new File(args[i + 1]); break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        Pc pc = new Pc(keystore, port, name, uploads);
        System.out.println(name + " listening on " + pc.url() + " (id " + pc.id + ")");
        System.out.println(pc.command("code"));
        System.out.println(pc.command("help"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) System.out.println(pc.command(line));
        }
        pc.stop();
    }
}
