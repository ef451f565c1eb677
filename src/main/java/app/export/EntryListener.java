/*
 * Callback through which a line parser hands over each ParseResult it builds.
 */
package app.export;

interface EntryListener {
        void onEntry(ParseResult result);
    }
