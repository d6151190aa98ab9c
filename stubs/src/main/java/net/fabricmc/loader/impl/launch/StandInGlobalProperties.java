// Stand-in of the Fabric loader: the global property store sponge-mixin keeps its settings in.
package net.fabricmc.loader.impl.launch;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/** Listed in META-INF/services; sponge-mixin finds it through the service loader. */
public class StandInGlobalProperties implements IGlobalPropertyService {

    private static final Map<String, Object> VALUES = new HashMap<>();

    private static final class Key implements IPropertyKey {
        private final String name;

        Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    public IPropertyKey resolveKey(String name) {
        return new Key(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) {
        synchronized (VALUES) {
            return (T) VALUES.get(key.toString());
        }
    }

    @Override
    public void setProperty(IPropertyKey key, Object value) {
        synchronized (VALUES) {
            VALUES.put(key.toString(), value);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        synchronized (VALUES) {
            Object value = VALUES.get(key.toString());
            return value != null ? (T) value : defaultValue;
        }
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = getProperty(key, null);
        return value != null ? value.toString() : defaultValue;
    }
}
