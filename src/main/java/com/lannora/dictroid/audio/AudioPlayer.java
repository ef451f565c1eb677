package com.lannora.dictroid.audio;

/**
 * Pause keeps the position so playback can resume, while stop is for playback that will not
 * continue.
 */
public interface AudioPlayer {

    /**
     * Is the audio available for playing?
     */
    public boolean isAvailable();
    
    /**
     * Issue request to play the word.
     */
    public void play();

    public boolean isPaused();

    public boolean isPlaying();

    /**
     * Issue request to pause the audio.  If you do not want to later
     * resume playing the audio, call stop instead.
     */
    public void pause();
    
    /**
     * Issue request to stop the audio.
     * If you want to later continue playing the audio,
     * call pause instead.
     */
    public void stop();

    /**
     * The reason field is public and stays null unless the thrower sets it.
     */
    public static class UnableToPlayException extends Exception {
        public String reason;
    }
    
}
