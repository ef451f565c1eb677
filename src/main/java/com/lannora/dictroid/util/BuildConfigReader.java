/*
 * Reads constants from the app's generated BuildConfig class by reflection. getInstance locates
 * that class once and keeps a single shared instance. The class name comes from the
 * build_config_package string resource when it is present and non-blank, and from the package name
 * otherwise. Static helpers return false when no instance can be made. Lookups go through
 * findField and read static values. Found values are stored in a static synchronized map keyed by
 * field name, so a successful read is reused. Missing fields are not stored and are looked up
 * again on each call.
 */
package com.lannora.dictroid.util;

import com.lannora.dictroid.R;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BuildConfigReader {

    private final static String logTag = "Q";

    private static BuildConfigReader instance;

    private final Class buildConfigClass;

    // Values read from BuildConfig, keyed by field name
    private static final Map cache = Collections.synchronizedMap(new HashMap());

    private BuildConfigReader(final Class buildConfigClass) {
        this.buildConfigClass = buildConfigClass;
    }

    private static Class loadBuildConfigClass(final Context appContext) {
        String buildConfigPackage = null;
        // getIdentifier returns 0 when no such resource exists, so a missing resource and a blank
        // value both fall back to the package name.
        final int buildConfigPackageId = appContext.getResources().getIdentifier(
                "build_config_package", "string", appContext.getPackageName());
        if (buildConfigPackageId != 0)
            buildConfigPackage = appContext.getString(buildConfigPackageId);
        if (TextHelper.isBlank(buildConfigPackage))
            buildConfigPackage = appContext.getPackageName();
        try {
            // On failure this logs and returns null; getInstance then returns null and tries again
            // on its next call, because instance stays unset.
            return Class.forName(buildConfigPackage + ".BuildConfig");
        } catch (final ClassNotFoundException e) {
            FileLog.warning(logTag, "Could not find BuildConfig class. When package != applicationId, need to define package in R.string.build_config_package. Failed package: " + buildConfigPackage + " (was it obfuscated?)");
        } catch (Throwable e) {
            FileLog.errorWithException(logTag, "Unexpected error trying to get BuildConfig class", e);
        }
        return null;
    }

    private boolean getBoolean(final String key, final boolean defaultValue) {
        // A missing field returns defaultValue without caching anything, so each caller's default
        // still applies on later calls.
        if (cache.containsKey(key)) return ((Boolean) cache.get(key)).booleanValue();
        final Boolean value = readBoolean(key);
        if (value == null) return defaultValue;
        cache.put(key, value);
        return value.booleanValue();
    }

    private Field findField(final String key) {
        try {
            final Field field = buildConfigClass.getField(key);
            if (field != null) return field;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls build one instance. A null context yields null
     * only while no instance exists; after that the context is ignored.
     */
    public synchronized static BuildConfigReader getInstance(final Context context) {
        if (instance == null) {
            if (context == null) return null;
            Class buildConfigClass = loadBuildConfigClass(context);
            if (buildConfigClass == null) return null;
            instance = new BuildConfigReader(buildConfigClass);
        }
        return instance;
    }

    private String getString(final String key) {
        final Object value = getValue(key);
        if (value == null) return null;
        return String.valueOf(value);
    }

    private Object getValue(final String key) {
        if (cache.containsKey(key)) return cache.get(key);
        final Object value = readValue(key);
        // Null results are not cached, so a field that cannot be read is retried on every call.
        if (value == null) return null;
        cache.put(key, value);
        return value;
    }

    public static boolean isDebugBuild(final Context context) {
        return isDebugEnabled(context);
    }

    public static boolean isDebugEnabled(final Context context) {
        final BuildConfigReader instance = getInstance(context);
        if (instance == null) return false;
        return instance.getDebugFlag(false);
    }

    private boolean getDebugFlag(final boolean defaultValue) {
        return getBoolean("DEBUG", defaultValue);
    }

    private Boolean readBoolean(final String key) {
        try {
            final Field field = findField(key);
            if (field == null) return null;
            return field.getBoolean(null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Object readValue(final String key) {
        try {
            final Field field = findField(key);
            if (field == null) return null;
            // Passes a null receiver because BuildConfig constants are read as static fields.
            return field.get(null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getApplicationId() {
        return getString("APPLICATION_ID");
    }

    public long getBuildTimeMillis(final long defaultValue) {
        // Only a Long counts as a valid value; for example, an Integer or String stored under this
        // key yields defaultValue.
        final Object value = getValue("BUILD_TIME_MILLIS");
        return value instanceof Long ? (Long) value : defaultValue;
    }

    /**
     * Tries FLAVOR_<dimension> first, so dimension "store" reads FLAVOR_store. Any failure there,
     * including a non-String value, falls through to the plain FLAVOR field. If FLAVOR is missing
     * or inaccessible, this logs and returns null.
     */
    public String getFlavor(final String dimension) {
        if (dimension != null) {
            final String key = "FLAVOR_" + dimension;
            try {
                final Field field = buildConfigClass.getField(key);
                if (field != null) return (String) field.get(null);
            } catch (Throwable x) {
                //ignore
            }
        }
        try {
            final Field flavorField = buildConfigClass.getField("FLAVOR");
            if (flavorField != null) return (String) flavorField.get(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        FileLog.warning(logTag, "Could not find flavor for dimension: " + dimension);
        return null;
    }

    public boolean isDebug() {
        return getDebugFlag(false);
    }

}
