/*
 * Choosing main menu item 2 hands the download URL to the emulator, which records it in
 * Phone.messages, and the current MIDlet stops being the game's.
 */
package com.game;


import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {

    @Test
    public void moreGamesOpensTheDownloadUrlAndLeaves() {
        Phone.toMainMenu();
        Phone.select(2);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 5000);
        Phone.waitFor(() -> Phone.messages.toString().indexOf(GameState.downloadUrl) >= 0, 5000);
    }
}
