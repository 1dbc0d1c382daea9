/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.storage;

import java.util.Map;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A value kept as JSON with a version: {"version": n, "data": {...}}. Older data passes through
 * the migrations up to the current version; a missing file gives a fresh value.
 */
public final class VersionedStore<T> {
    /** Where the JSON text lives. */
    public interface Backend {
        String read();

        void write(String json);
    }

    private final Backend backend;
    private final Class<T> type;
    private final int version;
    private final Map<Integer, UnaryOperator<JsonObject>> migrations;
    private final Supplier<T> fresh;
    private final Gson gson;

    public VersionedStore(Backend backend, Class<T> type, int version, Map<Integer, UnaryOperator<JsonObject>> migrations,
                          Supplier<T> fresh, Gson gson) {
        this.backend = backend; this.type = type; this.version = version;
        this.migrations = migrations; this.fresh = fresh;
        this.gson = gson != null ? gson : new GsonBuilder().setPrettyPrinting().create();
    }

    public T load() {
        String text = backend.read();
        if (text == null || text.isBlank()) return fresh.get();
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        int stored = root.has("version") ? root.get("version").getAsInt() : 0;
        if (stored > version) throw new IllegalStateException("Data version " + stored + " is newer than " + version);
        JsonObject data = root.has("data") ? root.getAsJsonObject("data") : new JsonObject();
        for (int step = stored; step < version; step++) {
            UnaryOperator<JsonObject> migration = migrations.get(step);
            if (migration != null) data = migration.apply(data);
        }
        T value = gson.fromJson(data, type);
        return value == null ? fresh.get() : value;
    }

    public void save(T value) {
        JsonObject root = new JsonObject();
        root.addProperty("version", version);
        root.add("data", gson.toJsonTree(value, type));
        backend.write(gson.toJson(root));
    }
}
