package com.fenvabex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Collects what the app sends to the game (the UnityPlayer stand-in prints it) and lets time pass
 * until an expected message comes.
 */
public class GameMessages implements AutoCloseable {
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public GameMessages() {
        System.setOut(new PrintStream(printed, true));
    }

    public synchronized String text() {
        return printed.toString();
    }

    /**
     * Waits up to ten seconds for the text; true when it came.
     */
    public boolean await(String expected) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (text().contains(expected)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Override
    public void close() {
        System.setOut(out);
    }
}
