/*
 * Stand-in for the host kernel's configuration: the value of each setting, or its default when it
 * was not set. Values are checked against their setting's constraints when set; a value given as
 * text is parsed by the setting of that name among the declared settings.
 */
package org.neo4j.configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.neo4j.graphdb.config.Setting;

public final class Config {
    private final Map<Setting<?>, Object> values;

    private Config(Map<Setting<?>, Object> values) {
        this.values = Map.copyOf(values);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** A configuration where every setting has its default value. */
    public static Config defaults() {
        return newBuilder().build();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Setting<T> setting) {
        Object value = values.get(setting);
        return value != null ? (T) value : setting.defaultValue();
    }

    public static final class Builder {
        private final Map<Setting<?>, Object> values = new LinkedHashMap<>();
        private final Map<String, Setting<?>> declared = new HashMap<>();

        private Builder() {
            addSettingsDeclaration(GraphDatabaseSettings.class);
            addSettingsDeclaration(GraphDatabaseInternalSettings.class);
        }

        /** Makes the settings that the class declares as static fields settable by name. */
        public Builder addSettingsDeclaration(Class<? extends SettingsDeclaration> declaration) {
            for (Field field : declaration.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && Setting.class.isAssignableFrom(field.getType())) {
                    try {
                        Setting<?> setting = (Setting<?>) field.get(null);
                        declared.put(setting.name(), setting);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return this;
        }

        public Builder fromConfig(Config config) {
            values.putAll(config.values);
            return this;
        }

        public <T> Builder set(Setting<T> setting, T value) {
            if (value == null) {
                values.remove(setting);
            } else {
                setting.validate(value);
                values.put(setting, value);
            }
            return this;
        }

        /** Sets the declared setting of this name from its text value, such as "16" or "true". */
        public Builder setRaw(String name, String value) {
            Setting<?> setting = declared.get(name);
            if (setting == null) {
                throw new IllegalArgumentException("Unrecognized setting '" + name + "'; known settings: "
                        + List.copyOf(declared.keySet()).stream().sorted().toList());
            }
            values.put(setting, setting.parse(value));
            return this;
        }

        public Config build() {
            return new Config(values);
        }
    }
}
