package wj.utils;

import android.os.Handler;
import android.os.Looper;

import com.fenvabex.applink.BaseData;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.JacksonUtils;

/**
 * The bridge between the game and the modules. The game calls receiveCppMessage and
 * receiveCppMessageAndReturn with an action code and a message; the modules answer through
 * sendMessageToCpp.
 */
public class WJUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Hands a message to every module, on the main thread.
     */
    public static void receiveCppMessage(int action, String message) {
        MAIN.post(() -> {
            for (IModule module : ModuleProvider.get().getGameModules()) {
                module.onReceiveCppMessage(action, message);
            }
        });
    }

    /**
     * Asks the modules in turn, on the calling thread; the first answer that is not null is
     * returned, null when none answers.
     */
    public static String receiveCppMessageAndReturn(int action, String message) {
        for (IModule module : ModuleProvider.get().getGameModules()) {
            String answer = module.onReceiveCppMessageAndReturn(action, message);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    /**
     * Sends {"action":action,"status":status,"data":data} to the game.
     */
    public static void sendMessageToCpp(int action, int status, String data) {
        BaseData<String> baseData = new BaseData<>();
        baseData.setAction(action);
        baseData.setStatus(status);
        baseData.setData(data);
        AndroidUnityGameV2.nativeCallback(JacksonUtils.beanAsString(baseData));
    }

    public static void sendMessageToCpp(int action, String data) {
        sendMessageToCpp(action, 0, data);
    }
}
