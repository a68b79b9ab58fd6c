/*
 * Wraps an EnumMap, so keySet yields keys in SettingKey declaration order whatever the insertion
 * order; a repeated put replaces the value, and getValue gives null for unset keys.
 */
package adplay.ir.api.util;

import adplay.ir.api.SettingKey;

import java.util.EnumMap;
import java.util.Set;

/**
 * Setting values as text, in the order of SettingKey.
 */
public class SettingsMap {
    private final EnumMap<SettingKey, String> values = new EnumMap<SettingKey, String>(SettingKey.class);

    public void put(SettingKey key, String value) {
        values.put(key, value);
    }

    public Set<SettingKey> keySet() {
        return values.keySet();
    }

    public String getValue(SettingKey key) {
        return values.get(key);
    }
}
