/*
 * Player interface that FocusSpeechController drives to start and stop speech.
 */
package app.actions;

public interface SpeechPlayer {
    void speak(Object item);

    void stop();
}
