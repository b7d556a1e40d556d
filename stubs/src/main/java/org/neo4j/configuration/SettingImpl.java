/*
 * Stand-in for the host kernel's setting implementation, built with a name, a parser, a default
 * value and constraints that every parsed value must meet.
 */
package org.neo4j.configuration;

import java.util.ArrayList;
import java.util.List;
import org.neo4j.graphdb.config.Setting;

public final class SettingImpl<T> implements Setting<T> {
    private final String name;
    private final SettingValueParser<T> parser;
    private final T defaultValue;
    private final List<SettingConstraint<T>> constraints;

    private SettingImpl(String name, SettingValueParser<T> parser, T defaultValue, List<SettingConstraint<T>> constraints) {
        this.name = name;
        this.parser = parser;
        this.defaultValue = defaultValue;
        this.constraints = List.copyOf(constraints);
    }

    public static <T> Builder<T> newBuilder(String name, SettingValueParser<T> parser, T defaultValue) {
        return new Builder<>(name, parser, defaultValue);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public T parse(String value) {
        T parsed;
        try {
            parsed = parser.parse(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "Failed to parse '" + value + "' for '" + name + "': " + e.getMessage(), e);
        }
        validate(parsed);
        return parsed;
    }

    @Override
    public void validate(T value) {
        for (SettingConstraint<T> constraint : constraints) {
            try {
                constraint.validate(value);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(
                        "Failed to validate '" + value + "' for '" + name + "': " + e.getMessage(), e);
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The kernel's setting builder also has a dynamic() option; this stub's builder can add only
     * constraints.
     */
    public static final class Builder<T> {
        private final String name;
        private final SettingValueParser<T> parser;
        private final T defaultValue;
        private final List<SettingConstraint<T>> constraints = new ArrayList<>();

        private Builder(String name, SettingValueParser<T> parser, T defaultValue) {
            this.name = name;
            this.parser = parser;
            this.defaultValue = defaultValue;
        }

        public Builder<T> addConstraint(SettingConstraint<T> constraint) {
            constraints.add(constraint);
            return this;
        }

        public Setting<T> build() {
            return new SettingImpl<>(name, parser, defaultValue, constraints);
        }
    }
}
