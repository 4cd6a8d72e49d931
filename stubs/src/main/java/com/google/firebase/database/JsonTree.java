// Stand-in for the Firebase Realtime Database client: the JSON tree form of values and the helpers that read and write it.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.ToNumberPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Values are TreeMaps in Firebase key order, Lists, String, Long, Double or Boolean; null means absent. */
final class JsonTree {
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /** Firebase key order: 32-bit integer keys first, numerically, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long x = intKey(a), y = intKey(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private JsonTree() {
    }

    private static Long intKey(String key) {
        if (!key.matches("-?\\d{1,10}")) return null;
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? n : null;
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys;
    }

    /** Converts a DTO, Map, List or primitive to tree form (ServerValue.TIMESTAMP becomes the time now). */
    static Object fromObject(Object value) {
        return value == null ? null : fromJson(GSON.toJsonTree(value));
    }

    static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            JsonObject object = e.getAsJsonObject();
            if (object.size() == 1 && object.has(".sv") && "timestamp".equals(object.get(".sv").getAsString())) {
                return System.currentTimeMillis();
            }
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                Object child = fromJson(entry.getValue());
                if (child != null) map.put(entry.getKey(), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) list.add(fromJson(item));
            return list.isEmpty() ? null : list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        String number = p.getAsString();
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException notWhole) {
            double d = Double.parseDouble(number);
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
    }

    static <T> T toObject(Object tree, Class<T> type) {
        return tree == null ? null : GSON.fromJson(GSON.toJsonTree(tree), type);
    }

    static Object deepCopy(Object tree) {
        if (tree instanceof Map) {
            Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<String, Object> entry : children(tree).entrySet()) {
                copy.put(entry.getKey(), deepCopy(entry.getValue()));
            }
            return copy;
        }
        if (tree instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) tree) copy.add(deepCopy(item));
            return copy;
        }
        return tree;
    }

    /** The children of a node by key (a List's by index); empty for a leaf or absent node. The Map may be the node itself. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object tree) {
        if (tree instanceof Map) return (Map<String, Object>) tree;
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (tree instanceof List) {
            List<?> list = (List<?>) tree;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) map.put(String.valueOf(i), list.get(i));
            }
        }
        return map;
    }

    static Object get(Object tree, List<String> path) {
        for (String key : path) {
            if (tree == null) return null;
            tree = children(tree).get(key);
        }
        return tree;
    }

    /** Writes value (tree form, null deletes) at path, pruning emptied parents; returns the new root. */
    static Object set(Object tree, List<String> path, Object value) {
        if (path.isEmpty()) return value;
        Map<String, Object> map = children(tree); // a leaf becomes an empty map, a List a map by index
        String key = path.get(0);
        Object child = set(map.get(key), path.subList(1, path.size()), value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    static List<String> append(List<String> path, List<String> more) {
        List<String> result = new ArrayList<>(path);
        result.addAll(more);
        return result;
    }

    static String lastKey(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }
}
