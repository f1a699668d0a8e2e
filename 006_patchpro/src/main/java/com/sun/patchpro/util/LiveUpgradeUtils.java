package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;

import java.io.IOException;

/**
 * Runs the live-upgrade commands that install into an alternate boot environment, named by the
 * settings patchpro.liveupgrade.lumake and patchpro.liveupgrade.luactivate (by default found on
 * the PATH): lumake fills it from the running system, luactivate makes it the one booted next.
 */
public final class LiveUpgradeUtils {
    private static final LiveUpgradeUtils instance = new LiveUpgradeUtils();

    private LiveUpgradeUtils() {
    }

    public static LiveUpgradeUtils getInstance() {
        return instance;
    }

    /**
     * @return the exit status of "lumake -n bootEnv", or -1 when it cannot be run
     */
    public static int lumake(String bootEnv) {
        return run(command("lumake"), "-n", bootEnv);
    }

    /**
     * @return the exit status of "luactivate bootEnv", or -1 when it cannot be run
     */
    public static int luactivate(String bootEnv) {
        return run(command("luactivate"), bootEnv);
    }

    private static String command(String name) {
        return PatchProProperties.getInstance().getProperty("patchpro.liveupgrade." + name, name);
    }

    private static int run(String... cmd) {
        try {
            return new ProcessBuilder(cmd).inheritIO().start().waitFor();
        } catch (IOException e) {
            PatchProLog.getInstance().println(LiveUpgradeUtils.class.getName(), 2,
                cmd[0] + ": " + e.getMessage());
            return -1;
        } catch (InterruptedException e) {
            PatchProLog.getInstance().println(LiveUpgradeUtils.class.getName(), 2,
                cmd[0] + ": " + e.getMessage());
            return -1;
        }
    }
}
