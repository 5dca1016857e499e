/*
 * Callback that NightScreenManager fires when it shows or removes the night screen.
 */
package se.dorvavik.visneto.common;

public interface NightScreenStateListener {
    public void on();
    public void off();
}
