/*
 * Callback that receives each variant of a segment with its index.
 */
package app.dict.words;

public interface VariantVisitor {
    boolean onVariant(int index, Variant heads);
}
