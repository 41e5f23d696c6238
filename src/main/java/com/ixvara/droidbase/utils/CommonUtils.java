/*
 * Static helpers for null-tolerant emptiness checks and joining, hex colour parsing, an
 * order-keeping JSON pair list for maps, and conversion between an int and a BitSet of its 32
 * bits.
 */
package com.ixvara.droidbase.utils;

import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * Null items are skipped; a null collection gives "".
     */
    public static String join(String delimiter, Iterable<?> items) {
        StringJoiner joiner = new StringJoiner(delimiter);
        if (items != null) {
            for (Object item : items) {
                if (item != null) {
                    joiner.add(item.toString());
                }
            }
        }
        return joiner.toString();
    }

    /**
     * "#RRGGBB" or "#AARRGGBB" to an ARGB int (alpha 255 when not given).
     */
    public static int parseColor(String color) {
        if (color == null || !color.startsWith("#") || (color.length() != 7 && color.length() != 9)) {
            throw new IllegalArgumentException("Unknown color " + color);
        }
        // A non-hex digit makes Long.parseLong throw NumberFormatException, which is itself an
        // IllegalArgumentException.
        long value = Long.parseLong(color.substring(1), 16);
        if (color.length() == 7) {
            // Six digits get full alpha: "#FF0000" gives 0xFF0000 | 0xFF000000 = 0xFFFF0000, and
            // the int cast turns that into -65536.
            value |= 0xFF000000L;
        }
        return (int) value;
    }

    /**
     * Pairs in insertion order as [{"k":key,"v":value}], read back by JSONToMap.
     */
    public static <K, V> JSONArray mapToJSON(Map<K, V> map) {
        JSONArray array = new JSONArray();
        if (map != null) {
            // JSONObject.put with a null value drops the key, so a null value travels as a pair
            // without "v" and comes back as null through opt.
            map.forEach((k, v) -> array.put(new JSONObject().put("k", k).put("v", v)));
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> JSONToMap(JSONArray array) {
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject pair = array.getJSONObject(i);
            Object value = pair.opt("v");
            // Array values come back as Lists. The casts are unchecked, so keys and values keep
            // whatever types org.json produced. A repeated key keeps its last value.
            map.put((K) pair.get("k"), (V) (value instanceof JSONArray a ? a.toList() : value));
        }
        return map;
    }

    public static BitSet integerToBitSet(int value) {
        // The mask stops sign extension: -1 sets only bits 0 to 31, so bitSetToInt gives -1 back.
        return BitSet.valueOf(new long[]{value & 0xFFFFFFFFL});
    }

    public static int bitSetToInt(BitSet set) {
        long[] longs = set.toLongArray();
        // An empty set has no words and gives 0; bits above 31 are cut off by the cast.
        return longs.length > 0 ? (int) longs[0] : 0;
    }
}
