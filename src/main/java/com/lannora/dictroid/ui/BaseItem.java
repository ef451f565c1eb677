/*
 * Empty abstract base type with no members or behaviour of its own.
 */
package com.lannora.dictroid.ui;

public abstract class BaseItem {}
