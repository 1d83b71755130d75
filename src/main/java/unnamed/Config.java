/*
 * Config parses key=value lines, either loaded by ResourceTable from a path or passed in directly,
 * into a Hashtable of strings. Callers then read and write entries with get and put, and equals
 * compares two configs entry by entry.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Config {
    private final Hashtable map;

    public Config(String path) throws IOException {
        this(ResourceTable.loadEntries(path));
    }

    /**
     * Each line is split at its first '='. Lines are skipped when they have no '=', when the
     * trimmed key is empty, or when the key starts with '#'. A later duplicate key overwrites the
     * earlier one, so "a = b=c" stores key "a" with the value "b=c".
     */
    public Config(String[] lines) {
        map = new Hashtable(lines.length);

        String key;
        for (int i = 0, index; i < lines.length; ++i) {
            if ((index = lines[i].indexOf('=')) == -1 ||
                (key = lines[i].substring(0, index).trim()).length() < 1 ||
                key.charAt(0) == '#') {
                continue;                
            }

            map.put(key, lines[i].substring(index + 1).trim());
        }
    }

    /**
     * Takes a snapshot of the keys in the map's enumeration order, sized to the current entry
     * count.
     */
    private String[] keys() {
        Enumeration enu = map.keys();
        String[] s = new String[map.size()];

        for (int i = 0; i < s.length; ++i) {
            s[i] = (String) enu.nextElement();
        }

        return s;
    }

    public final String put(String key, String value) {
        return (String) map.put(key, value);
    }

    public final String get(String key) {
        return (String) map.get(key);
    }

    public final boolean equals(Object o) {
        if (!(o instanceof Config)) {
            return false;
        }

        Config other = (Config) o;
        String[] a = keys(), b = other.keys();

        if (a.length != b.length) {
            return false;
        }

        // When the counts match, every value stored here must equal other's value for the same
        // key; a key that other lacks makes other.get return null, and the comparison is false.
        for (int i = 0; i < a.length; ++i) {
            if (!get(a[i]).equals(other.get(a[i]))) {
                return false;
            }
        }

        return true;
    }

    public final String toString() {
        return map.toString();
    }
}
