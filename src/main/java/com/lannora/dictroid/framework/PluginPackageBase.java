/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.lannora.dictroid.framework;

public abstract class PluginPackageBase {
}
