package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** A map whose keys, in the order first put, can also be read by index. */
public class IndexedMap extends LinkedHashMap {
    private final List keys = new ArrayList();

    @Override
    public Object put(Object key, Object value) {
        // Only a new key is recorded, so putting it again keeps its first index.
        if (!containsKey(key)) {
            keys.add(key);
        }
        return super.put(key, value);
    }

    public Object getKey(int index) {
        return keys.get(index);
    }

    public Object getValue(int index) {
        // An index out of range throws from the list.
        return get(keys.get(index));
    }
}
