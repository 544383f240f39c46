/*
 * Robolectric tests of WJUtils routing a game message to a module got from ModuleProvider: the
 * plain form's reply shows up as a printed callback line once the main looper runs, and the
 * returning form's reply is its return value.
 */
package wj.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvabex.iap.AbstractGameIapModule;
import com.fenvabex.modules.ModuleProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class WJUtilsTest {

    /** Answers 7 with its own name and echoes every message back to the game. */
    public static class EchoModule extends AbstractGameIapModule {
        @Override
        public void onReceiveCppMessage(int action, String message) {
            // Echoes with status 0, so the printed callback keeps action 12 and data "hi".
            WJUtils.sendMessageToCpp(action, 0, message);
        }

        @Override
        public String onReceiveCppMessageAndReturn(int action, String message) {
            // Answers action 7 only; action 8 gives null, as the second test expects.
            return action == 7 ? "echo:" + message : null;
        }
    }

    @Test
    public void messagesReachTheModulesAndRepliesReachTheGame() {
        ModuleProvider.get().getGameModule(EchoModule.class);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            WJUtils.receiveCppMessage(12, "hi");
            // Drains the main looper while output is still captured, so anything WJUtils posted
            // there prints into the buffer.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally so a failing call still leaves later tests printing to the
            // console.
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains(
                "AndroidUnityGameV2.NativeCallback: {\"action\":12,\"status\":0,\"data\":\"hi\"}"));
    }

    @Test
    public void theReturningFormAnswersWithTheFirstAnswer() {
        ModuleProvider.get().getGameModule(EchoModule.class);
        assertEquals("echo:x", WJUtils.receiveCppMessageAndReturn(7, "x"));
        assertNull(WJUtils.receiveCppMessageAndReturn(8, "x"));
    }
}
