package com.velsarel.kiosklauncher.azure;

/**
 * One setting from a config document: its key, its value as text and the type it is stored as.
 */
public class ConfigPreference {
    private final String key;
    private String value;
    private final Class<?> type;

    public ConfigPreference(String key, String value, Class<?> type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Class<?> getType() {
        return type;
    }

    public void setEmptyValue() {
        value = "";
    }

    public boolean getBooleanValue() {
        return Boolean.parseBoolean(value);
    }
}
