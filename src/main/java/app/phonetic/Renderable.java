/*
 * Lets an element turn itself into text for a given PhoneticType.
 */
package app.phonetic;

/** Something self-rendering. */
public interface Renderable {
    String render(PhoneticType type);
}
