package app.evriro;

/**
 * A soundboard view that rebuilds its content when the soundboard's state changes, for example
 * after an audio add-on was purchased. Registered with SoundboardPanel.addListener.
 */
public interface Refreshable {

    void refresh();
}
