/*
 * A stand-in for an ELM327 OBD-II adapter and the car behind it: a plain device stand-in for
 * running and testing the app, not app code. It speaks the adapter's text protocol over one
 * stream pair (serve), or over TCP on 127.0.0.1 (main), and answers requests from the car file
 * (see Car and stubs/car.txt).
 */
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Elm327 {
    private static final String VERSION = "ELM327 v1.5";
    private static final String[] PROTOCOLS = {"AUTO", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2",
        "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)", "ISO 15765-4 (CAN 29/500)",
        "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)", "SAE J1939 (CAN 29/250)", "USER1 (CAN 11/125)",
        "USER2 (CAN 11/50)"};

    private final Car car;
    /** Delay before each reply, as a real adapter has. */
    private final long delayMs = 35;

    // Settings of the current link, as ATZ leaves them.
    private boolean echo, linefeeds, headers, spaces;
    private int protocol, found, iia, rate;       // protocol 0: automatic, found: what the search chose
    private String header;                        // ATSH as given; null: the protocol's default
    private List<Car.Link> bus;                   // K-line ECUs woken by the last bus init; null: none yet

    public Elm327(Path carFile) throws IOException {
        car = Car.load(carFile);
        reset();
    }

    public Car car() {
        return car;
    }

    /** Changes a car value at run time, e.g. set("rpm", "3000"); see stubs/car.txt for the keys. */
    public void set(String key, String value) {
        car.set(key, value);
    }

    /** Serves one link until the input ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        synchronized (this) {
            reset();
        }
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) >= 0; ) {
            if (c != '\r') {
                if (c != '\n') {
                    line.append((char) c);
                }
                continue;
            }
            String typed = line.toString();
            line.setLength(0);
            String cmd = typed.replace(" ", "").toUpperCase(Locale.ROOT);
            if (cmd.isEmpty()) {
                continue;
            }
            String reply;
            synchronized (this) {
                String eol = linefeeds ? "\r\n" : "\r";
                reply = (echo ? typed.replace(">", "") + eol : "") + command(cmd).replace("\r", eol) + eol + eol + ">";
            }
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    /** The reply text to one command (no spaces, upper case), without echo and prompt. */
    public synchronized String command(String cmd) {
        if (cmd.startsWith("AT")) {
            return at(cmd.substring(2));
        }
        if (!cmd.matches("([0-9A-F]{2})+")) {
            return "?";
        }
        byte[] q = new byte[cmd.length() / 2];
        for (int i = 0; i < q.length; i++) {
            q[i] = (byte) Integer.parseInt(cmd.substring(2 * i, 2 * i + 2), 16);
        }
        return request(q);
    }

    private void reset() {
        echo = spaces = true;
        linefeeds = headers = false;
        protocol = found = 0;
        defaults();
    }

    private void defaults() {
        iia = 0x33;
        rate = 10400;
        header = null;
        bus = null;
    }

    private String at(String a) {
        switch (a) {
            case "Z":
            case "WS":
                reset();
                return VERSION;
            case "I":
                return VERSION;
            case "@1":
                return "OBDII to RS232 Interpreter";
            case "DP":
                return (protocol == 0 ? "AUTO" + (found > 0 ? ", " + PROTOCOLS[found] : "") : PROTOCOLS[protocol]);
            case "DPN":
                return (protocol == 0 ? "A" : "") + Integer.toHexString(protocol == 0 ? found : protocol).toUpperCase();
            case "RV":
                return String.format(Locale.ROOT, "%.1fV", car.num("battery"));
            case "D":
                headers = false;
                spaces = true;
                defaults();
                return "OK";
            case "PC":
                bus = null;
                return "OK";
            default:
                break;
        }
        if (a.matches("[ELHS][01]")) {
            boolean on = a.charAt(1) == '1';
            switch (a.charAt(0)) {
                case 'E' -> echo = on;
                case 'L' -> linefeeds = on;
                case 'H' -> headers = on;
                default -> spaces = on;
            }
            return "OK";
        }
        if (a.matches("[ST]PA?[0-9A-C]")) {
            protocol = Character.digit(a.charAt(a.length() - 1), 16);
            found = 0;
            bus = null;
            return "OK";
        }
        if (a.matches("SH([0-9A-F]{3}|[0-9A-F]{6}|[0-9A-F]{8})")) {
            header = a.substring(2);
            bus = null;
            return "OK";
        }
        if (a.matches("IIA[0-9A-F]{2}")) {
            iia = Integer.parseInt(a.substring(3), 16);
            bus = null;
            return "OK";
        }
        if (a.matches("IB(10|96|48)")) {
            rate = a.endsWith("10") ? 10400 : a.endsWith("96") ? 9600 : 4800;
            bus = null;
            return "OK";
        }
        if (a.matches("AL|NL|BI|FI|SI|[MRV][01]|AT[0-2]|(ST|SW)[0-9A-F]{2}|CAF[01]|CFC[01]|KW[01]"
                + "|(CRA|CM|CF)[0-9A-F]{3}|WM[0-9A-F]{6,12}")) {
            return "OK";
        }
        return "?";
    }

    /** Answers a request on the chosen protocol from the ECUs it reaches. */
    private String request(byte[] q) {
        String pre = "";
        if (protocol == 0 && found == 0) {       // automatic: CAN first, then the K-line protocols
            pre = "SEARCHING...\r";
            for (int p : new int[] {6, 3, 4, 5}) {
                if (!responders(p).isEmpty()) {
                    found = p;
                    break;
                }
            }
            if (found == 0) {
                return pre + "UNABLE TO CONNECT";
            }
        }
        int p = protocol == 0 ? found : protocol;
        List<Car.Link> to = responders(p);
        if (p >= 3 && p <= 5) {
            if (bus == null) {
                if (to.isEmpty()) {
                    return pre + "BUS INIT: ...ERROR";
                }
                bus = to;
                pre += "BUS INIT: ...OK\r";
            }
            to = bus;
        }
        StringBuilder out = new StringBuilder();
        for (Car.Link l : to) {
            for (byte[] m : car.answer(l, q, p == 6)) {
                out.append(p == 6 ? canLines(l.addr() + 8, m) : kLine(l.addr(), m));
            }
        }
        return pre + (out.length() == 0 ? "NO DATA" : out.substring(0, out.length() - 1));
    }

    /**
     * The ECUs a request reaches: CAN by header (7DF: every ECU with SAE OBD), K-line by the init
     * address (ATIIA for the 5-baud inits, the header's target for fast init; 33: every SAE OBD
     * ECU) at the set rate.
     */
    private List<Car.Link> responders(int p) {
        String type = switch (p) {
            case 3 -> "iso9141";
            case 4 -> "kwp5";
            case 5 -> "kwpfast";
            case 6 -> "can";
            default -> "";                        // J1850 and the other CAN variants: nothing here
        };
        int addr = p == 6 ? (header == null ? 0x7DF : Integer.parseInt(header.substring(header.length() - 3), 16))
                : p == 5 ? (header != null && header.length() == 6 ? Integer.parseInt(header.substring(2, 4), 16) : 0x33)
                : iia;
        boolean functional = addr == (p == 6 ? 0x7DF : 0x33);
        List<Car.Link> r = new ArrayList<>();
        for (Car.Link l : car.links()) {
            if (l.type().equals(type) && (p == 6 || l.rate() == rate) && (functional ? l.obd() : l.addr() == addr)) {
                r.add(l);
            }
        }
        return r;
    }

    /** A CAN answer as the adapter shows it: single frame, or ISO-TP first and consecutive frames. */
    private String canLines(int id, byte[] m) {
        StringBuilder s = new StringBuilder();
        String head = headers ? String.format("%03X", id) + (spaces ? " " : "") : "";
        if (m.length <= 7) {
            byte[] f = new byte[m.length + (headers ? 1 : 0)];
            f[0] = (byte) m.length;
            System.arraycopy(m, 0, f, f.length - m.length, m.length);
            return head + hex(f) + "\r";
        }
        if (!headers) {
            s.append(String.format("%03X", m.length)).append('\r');
        }
        for (int i = 0, seq = 0; i < m.length; seq++) {
            int n = Math.min(m.length - i, seq == 0 ? 6 : 7);
            byte[] f;
            if (seq == 0) {
                f = new byte[] {(byte) (0x10 | m.length >> 8), (byte) m.length};
            } else {
                f = new byte[] {(byte) (0x20 | seq & 15)};
            }
            byte[] data = Arrays.copyOfRange(m, i, i + n);
            i += n;
            s.append(headers ? head + hex(f) + (spaces ? " " : "") + hex(data) : Integer.toHexString(seq & 15).toUpperCase()
                    + ":" + (spaces ? " " : "") + hex(data)).append('\r');
        }
        return s.toString();
    }

    /** A K-line answer: header (48 6B src after a 68 header, else format/length, tester, src), data, checksum. */
    private String kLine(int src, byte[] m) {
        int[] h = kHeader();
        byte[] f = new byte[m.length + 5];
        int n = 0;
        if (h[0] == 0x68) {
            f[n++] = 0x48;
            f[n++] = 0x6B;
        } else {
            f[n++] = (byte) (m.length < 64 ? 0x80 | m.length : 0x80);
            f[n++] = (byte) h[2];
        }
        f[n++] = (byte) src;
        if (h[0] != 0x68 && m.length >= 64) {
            f[n++] = (byte) m.length;
        }
        System.arraycopy(m, 0, f, n, m.length);
        n += m.length;
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += f[i] & 0xFF;
        }
        f[n++] = (byte) sum;
        return (headers ? hex(Arrays.copyOf(f, n)) : hex(m)) + "\r";
    }

    private int[] kHeader() {
        String h = header != null && header.length() == 6 ? header
                : (protocol == 0 ? found : protocol) == 3 ? "686AF1" : "C133F1";
        return new int[] {Integer.parseInt(h.substring(0, 2), 16), Integer.parseInt(h.substring(2, 4), 16),
            Integer.parseInt(h.substring(4, 6), 16)};
    }

    private String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            if (s.length() > 0 && spaces) {
                s.append(' ');
            }
            s.append(String.format("%02X", x & 0xFF));
        }
        return s.toString();
    }

    /** Serves TCP links on 127.0.0.1, one after another. Arguments: port (35000), car file (stubs/car.txt). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 35000;
        Elm327 adapter = new Elm327(Paths.get(args.length > 1 ? args[1] : "stubs/car.txt"));
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("ELM327 stand-in on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket s = server.accept()) {
                    adapter.serve(s.getInputStream(), s.getOutputStream());
                } catch (IOException e) {
                    // the link closed; wait for the next one
                }
            }
        }
    }
}
