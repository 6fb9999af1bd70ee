/*
 * Part of a stand-in for an ELM327 adapter and the car behind it (a plain device stand-in for
 * running and testing the app, not app code). This is the car: ECUs, values, trouble codes,
 * freeze frames and identification, read from a text file (stubs/car.txt) that a user edits.
 * Every answer is computed from those values.
 */
package elm327;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Car {
    /** One way to reach an ECU: link (can, kwp5, kwpfast, iso9141), address, K-line rate, services. */
    public record Link(String ecu, String type, int addr, int rate, boolean toyota, boolean obd) {}

    /*
     * Toyota data blocks (request 21 0n answers block n) as the library reads them. A field is
     * key[:bytes[:scale[:offset]]] with raw = (value - offset) / scale; a+b is one byte of ON/OFF
     * bits (bit 0 a, bit 1 b).
     */
    static final Map<String, String[]> BLOCKS = Map.ofEntries(
            Map.entry("engine", new String[] {
                "rpm:2:0.25 speed coolant:1:1:-40 iat:1:1:-40 maf:2:0.01 map load:1:0.3921569 "
                        + "throttle:1:0.3921569 ipw:2:0.001 advance:1:0.5:-64",
                "stft:1:0.78125:-100 ltft:1:0.78125:-100 o2:1:0.005 battery:1:0.1",
                "cruise_speed cruise+lockup gear atf:1:1:-40"}),
            Map.entry("hybrid", new String[] {"hv_soc:1:0.3921569 hv_voltage:2:0.1"}),
            Map.entry("transmission", new String[] {"atf:1:1:-40 gear lockup speed"}),
            Map.entry("abs", new String[] {"speed brake"}),
            Map.entry("airbag", new String[] {"belt"}),
            Map.entry("cruise", new String[] {"cruise_speed cruise"}),
            Map.entry("steering", new String[] {"steer_torque:1:0.1:-12.8"}),
            Map.entry("body", new String[] {"door battery:1:0.1"}),
            Map.entry("aircon", new String[] {"cabin_temp:1:1:-40 ambient:1:1:-40"}),
            Map.entry("meter", new String[] {"odometer:3 fuel:1:0.3921569"}),
            Map.entry("immobiliser", new String[] {"keys"}),
            Map.entry("audio", new String[] {"volume"}),
            Map.entry("lighting", new String[] {"headlights"}));

    /** SAE J1979 mode 01 PIDs (SAE formulas); a PID is supported when the car file has its value. */
    static final String[] SAE = {"04 load:1:0.3921569", "05 coolant:1:1:-40", "06 stft:1:0.78125:-100",
        "07 ltft:1:0.78125:-100", "0B map", "0C rpm:2:0.25", "0D speed", "0E advance:1:0.5:-64",
        "0F iat:1:1:-40", "10 maf:2:0.01", "11 throttle:1:0.3921569", "1F runtime:2", "21 mil_distance:2",
        "2F fuel:1:0.3921569", "42 battery:2:0.001", "46 ambient:1:1:-40"};

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final List<Link> links = new ArrayList<>();

    /** Reads a car file: "key = value" lines, "ecu = name link address [rate] [toyota] [obd]", # comments. */
    public static Car load(Path file) throws IOException {
        Car car = new Car();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.replaceAll("#.*", "").trim();
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            if (!key.equals("ecu")) {
                car.values.put(key, value);
                continue;
            }
            String[] t = value.split("\\s+");
            if (t.length < 3) {
                throw new IOException(file + ": an ecu line needs name, link and address: " + line);
            }
            int rate = 10400;
            for (int i = 3; i < t.length; i++) {
                if (t[i].matches("\\d+")) {
                    rate = Integer.parseInt(t[i]);
                }
            }
            List<String> rest = List.of(t).subList(3, t.length);
            car.links.add(new Link(t[0], t[1], Integer.parseInt(t[2], 16), rate, rest.contains("toyota"), rest.contains("obd")));
        }
        return car;
    }

    public List<Link> links() {
        return links;
    }

    /** Changes a value at run time, e.g. set("rpm", "3000") or set("engine.stored", "P0420"). */
    public void set(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.getOrDefault(key, "");
    }

    /** A value as a number: on/yes/true count 1, off/no/false and anything missing 0. */
    public double num(String key) {
        String v = get(key).toLowerCase();
        if (v.matches("on|yes|true")) {
            return 1;
        }
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Trouble codes of a list such as "engine.stored": "P0301 C0200" as raw 16-bit codes. */
    List<Integer> dtcs(String key) {
        List<Integer> r = new ArrayList<>();
        for (String c : get(key).toUpperCase().split("[\\s,]+")) {
            if (c.matches("[PCBU][0-3][0-9A-F]{3}")) {
                r.add("PCBU".indexOf(c.charAt(0)) << 14 | Integer.parseInt(c.substring(1), 16));
            }
        }
        return r;
    }

    /** The messages (service byte first) that link l sends for request q; empty when it stays silent. */
    List<byte[]> answer(Link l, byte[] q, boolean can) {
        int sid = q[0] & 0xFF, pid = q.length > 1 ? q[1] & 0xFF : -1;
        boolean obd = sid >= 0x01 && sid <= 0x0A, engine = l.ecu().equals("engine");
        String[] blocks = BLOCKS.getOrDefault(l.ecu(), new String[0]);
        Msg m = new Msg(sid + 0x40);
        if (obd ? !l.obd() : (sid == 0x21 || sid == 0x18 || sid == 0x1A || sid == 0xA5) && !l.toyota()) {
            return nrc(sid, 0x11);
        }
        switch (sid) {
            case 0x01:
                if (pid == 0x00 || pid == 0x20 || pid == 0x40) {
                    long map = 0;
                    for (int p = pid + 1; p <= 0x60; p++) {
                        if (sae(p) != null) {
                            map |= p <= pid + 32 ? 1L << (pid + 32 - p) : 1;
                        }
                    }
                    return pid == 0 || map != 0 ? m.add(pid).bytes(map, 4).list() : List.of();
                }
                if (pid == 0x01) {
                    int stored = dtcs(l.ecu() + ".stored").size();
                    return m.add(1, (stored > 0 ? 0x80 : 0) | Math.min(stored, 127), 0x07, 0x65, 0x00).list();
                }
                return sae(pid) == null ? List.of() : m.add(pid).field(sae(pid)).list();
            case 0x02: {
                int frame = q.length > 2 ? q[2] & 0xFF : 0;
                String ff = l.ecu() + ".freeze" + frame + ".";
                List<Integer> dtc = dtcs(ff + "dtc");
                if (pid == 0x02) {
                    return m.add(2, frame).bytes(dtc.isEmpty() ? 0 : dtc.get(0), 2).list();
                }
                if (pid == 0x00 && !dtc.isEmpty()) {   // the PIDs this frame recorded
                    long map = 1L << 30;
                    for (int p = 1; p <= 0x20; p++) {
                        map |= sae(p) != null && !get(ff + sae(p).split(":")[0]).isEmpty() ? 1L << (32 - p) : 0;
                    }
                    return m.add(0, frame).bytes(map, 4).list();
                }
                String f = sae(pid);
                if (dtc.isEmpty() || f == null || get(ff + f.split(":")[0]).isEmpty()) {
                    return List.of();
                }
                return m.add(pid, frame).field(ff + f).list();
            }
            case 0x03:
            case 0x07:
                return dtcMessages(m, dtcs(l.ecu() + (sid == 3 ? ".stored" : ".pending")), can);
            case 0x09:
                if (!engine || (pid != 2 && pid != 4)) {
                    return List.of();
                }
                return idMessages(pid, pid == 2 ? get("vin") : get("calibration"), can);
            case 0x21:
                if (pid == 0) {
                    return m.add(0).bytes(((1L << blocks.length) - 1) << (32 - blocks.length), 4).list();
                }
                if (pid < 1 || pid > blocks.length) {
                    return nrc(sid, 0x12);
                }
                m.add(pid);
                for (String f : blocks[pid - 1].split(" ")) {
                    m.field(f);
                }
                return m.list();
            case 0x18: {
                String[] lists = {".stored", ".pending", ".history"};
                if (pid < 1 || pid > 3) {
                    return nrc(sid, 0x12);
                }
                List<Integer> d = dtcs(l.ecu() + lists[pid - 1]);
                m.add(pid, d.size());
                d.forEach(c -> m.bytes(c, 2));
                return m.list();
            }
            case 0x1A: {
                String id = pid == 0x90 ? "vin" : pid == 0x9B ? "calibration" : pid == 0x91 ? "model" : null;
                if (!engine || id == null) {
                    return nrc(sid, 0x12);
                }
                m.add(pid).text(get(id));
                return m.list();
            }
            case 0xA5:
                if (!engine || pid != 0x98) {
                    return nrc(sid, pid == 0x98 ? 0x11 : 0x12);
                }
                if (num("engine.reset_refused") != 0) {
                    return nrc(sid, 0x22);
                }
                set("ltft", "0");  // resetting the ECU memory clears the learned fuel trim
                return m.add(0x98, q.length > 2 ? q[2] & 0xFF : 0).list();
            case 0x81:
                return l.type().equals("can") ? nrc(sid, 0x11) : m.add(0xEF, 0x8F).list();
            case 0x3E:
                return m.list();
            default:
                return nrc(sid, 0x11);
        }
    }

    private String sae(int pid) {
        for (String s : SAE) {
            if (Integer.parseInt(s.substring(0, 2), 16) == pid && !get(s.substring(3).split(":")[0]).isEmpty()) {
                return s.substring(3);
            }
        }
        return null;
    }

    private List<byte[]> nrc(int sid, int code) {
        return new Msg(0x7F).add(sid, code).list();
    }

    /** Mode 03/07: on CAN one message with a count; on K-line three codes a message, zero padded. */
    private List<byte[]> dtcMessages(Msg m, List<Integer> codes, boolean can) {
        if (can) {
            m.add(codes.size());
            codes.forEach(c -> m.bytes(c, 2));
            return m.list();
        }
        List<byte[]> r = new ArrayList<>();
        for (int i = 0; i == 0 || i < codes.size(); i += 3) {
            Msg k = new Msg(m.first);
            for (int j = i; j < i + 3; j++) {
                k.bytes(j < codes.size() ? codes.get(j) : 0, 2);
            }
            r.add(k.toBytes());
        }
        return r;
    }

    /** Mode 09 VIN / calibration id: CAN one message; K-line numbered messages of four bytes. */
    private List<byte[]> idMessages(int pid, String s, boolean can) {
        int size = pid == 2 ? 17 : 16;
        byte[] t = new byte[size];
        byte[] a = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(a, 0, t, 0, Math.min(a.length, size));
        if (can) {
            Msg m = new Msg(0x49).add(pid, 1);
            m.out.writeBytes(t);
            return m.list();
        }
        byte[] p = new byte[pid == 2 ? 20 : 16];  // the VIN is padded in front to five messages
        System.arraycopy(t, 0, p, p.length - size, size);
        List<byte[]> r = new ArrayList<>();
        for (int i = 0; i < p.length / 4; i++) {
            Msg m = new Msg(0x49).add(pid, i + 1);
            m.out.write(p, i * 4, 4);
            r.add(m.toBytes());
        }
        return r;
    }

    /** A message under construction. */
    private final class Msg {
        final int first;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Msg(int first) {
            this.first = first;
            out.write(first);
        }

        Msg add(int... b) {
            for (int x : b) {
                out.write(x);
            }
            return this;
        }

        Msg bytes(long v, int n) {
            for (int i = n - 1; i >= 0; i--) {
                out.write((int) (v >> (8 * i)));
            }
            return this;
        }

        Msg text(String s) {
            out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
            return this;
        }

        /** Encodes one field (see BLOCKS) from the car's values; key may carry a prefix. */
        Msg field(String f) {
            if (f.contains("+")) {
                int bits = 0, i = 0;
                for (String k : f.split("\\+")) {
                    bits |= (num(k) != 0 ? 1 : 0) << i++;
                }
                return add(bits);
            }
            String[] p = f.split(":");
            int n = p.length > 1 ? Integer.parseInt(p[1]) : 1;
            double scale = p.length > 2 ? Double.parseDouble(p[2]) : 1, offset = p.length > 3 ? Double.parseDouble(p[3]) : 0;
            long raw = Math.round((num(p[0]) - offset) / scale);
            return bytes(Math.max(0, Math.min(raw, (1L << (8 * n)) - 1)), n);
        }

        byte[] toBytes() {
            return out.toByteArray();
        }

        List<byte[]> list() {
            return List.of(toBytes());
        }
    }
}
