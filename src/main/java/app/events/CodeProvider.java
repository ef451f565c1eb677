package app.events;

/**
 * Gives a stable numeric code, independent of declaration order.
 */
public interface CodeProvider {
    int getCode();
}
