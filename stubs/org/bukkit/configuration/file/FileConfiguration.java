/* Stand-in for Bukkit's FileConfiguration: the values loaded from a file, read by top-level key. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FileConfiguration {

    protected Map<String, Object> values = new LinkedHashMap<>();

    public abstract void load(File file) throws IOException;

    /** The value as text, or null when the key is missing. */
    public String getString(String path) {
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }

    /** The number, or 0 when the key is missing or holds no number. */
    public int getInt(String path) {
        return values.get(path) instanceof Number number ? number.intValue() : 0;
    }

    /** The number, or 0 when the key is missing or holds no number. */
    public double getDouble(String path) {
        return values.get(path) instanceof Number number ? number.doubleValue() : 0;
    }

    /** The boolean, or false when the key is missing or holds none. */
    public boolean getBoolean(String path) {
        return values.get(path) instanceof Boolean bool && bool;
    }
}
