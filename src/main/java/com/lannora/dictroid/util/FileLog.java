package com.lannora.dictroid.util;

/**
 * The name most classes log through; the logging itself is AppLog's.
 */
public abstract class FileLog extends AppLog {
}
