/*
 * Classifies a string as defined, drawn by the fallback, or missing.
 */
package font;

public interface GlyphDefiner {

    DefinitionStatus getStatus(String chinese);

    enum DefinitionStatus {
        DEFINED, FALLBACK, UNDEFINED
    }

}
