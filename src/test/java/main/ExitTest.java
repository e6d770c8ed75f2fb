package main;

import org.junit.Test;

/** The title menu's last item, exit, ends the main loop and so the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator.start("main.TestMIDlet");
        TitleMenuTest.openMenu();
        // UP from the first item wraps to the last, exit
        Emulator.tap(Emulator.UP, 20);
        // Read from the game, so the test follows the menu if items are added.
        int exit = ((String[]) Emulator.get("main.Controller", "menu")).length - 1;
        Emulator.waitUntil("exit selected", TitleMenuTest.WAIT, () -> TitleMenuTest.selection() == exit);
        Emulator.tap(Emulator.FIRE, 20);
        // Ends the test once the exit shows as destroyed().
        Emulator.waitUntil("the MIDlet destroyed", TitleMenuTest.WAIT, Emulator::destroyed);
    }
}
