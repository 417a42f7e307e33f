package com.renledex.enderwatch;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * One recorded incident. The payload written after "uuid;" in incidents.db holds the text fields in
 * Base64, so a type or detail with ';' or line breaks (the breakdowns) still fits on one line.
 */
public class Incident {

    public final String type;
    public final String world;
    public final int    x, y, z;
    public final long   timestamp;
    /** A breakdown shown on hover, or null. */
    public final String detail;

    public Incident(String type, String world, int x, int y, int z, long timestamp) {
        this(type, world, x, y, z, timestamp, null);
    }

    public Incident(String type, String world, int x, int y, int z, long timestamp, String detail) {
        this.type      = type;
        this.world     = world;
        this.x         = x;
        this.y         = y;
        this.z         = z;
        this.timestamp = timestamp;
        this.detail    = detail;
    }

    /** type;world;x;y;z;timestamp, then ;detail only when there is one. */
    public String serialize() {
        return encode(type) + ";" + encode(world) + ";" + x + ";" + y + ";" + z + ";" + timestamp
                + (detail != null ? ";" + encode(detail) : "");
    }

    /** Returns null for a payload it cannot read, so the caller can skip that line. */
    public static Incident deserialize(String payload) {
        String[] f = payload.split(";", -1);
        if (f.length != 6 && f.length != 7) return null;
        try {
            return new Incident(decode(f[0]), decode(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    Integer.parseInt(f[4]), Long.parseLong(f[5]), f.length == 7 ? decode(f[6]) : null);
        } catch (IllegalArgumentException e) {
            // Bad numbers and bad Base64 both land here.
            return null;
        }
    }

    private static String encode(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
