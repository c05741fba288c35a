/*
 * Goes from the main menu to the quit prompt at state 6, backs out with key -7, comes back with
 * two presses to state 7, where -7 ends the MIDlet.
 */
package com.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LeavingTest {

    @Test
    public void quitAsksThenTheRightSoftKeyEndsTheMidlet() {
        Phone.toMainMenu();
        Phone.select(6);
        assertEquals(6, Phone.canvasMenu().state);
        assertEquals(0x287828, Phone.pixel(Phone.screen(), 5, 200));
        Phone.key(-7);
        assertEquals(1, Phone.canvasMenu().state);
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(7, Phone.canvasMenu().state);
        Phone.key(-7);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 5000);
    }
}
