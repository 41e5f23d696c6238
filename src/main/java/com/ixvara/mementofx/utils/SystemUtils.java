/*
 * Builds the User-Agent string that HttpClientHelper sends, and locates the application's data
 * folder. The static portable flag chooses whether that folder lives under the working directory
 * or the user's home.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.MementoApp;

import java.io.File;
import java.io.IOException;

import org.controlsfx.tools.Platform;

public class SystemUtils {

    public static boolean portable = false;

    public static String getUserAgent() {
        String wm = null;
        String os = null;

        Platform platform = Platform.getCurrent();
        // On platforms other than these three, wm and os stay null and appear as "null" in the
        // formatted string.
        if (platform == Platform.WINDOWS) {
            wm = "Windows";
            os = "Windows NT " + System.getProperty("os.version");
        }
        else if (platform == Platform.UNIX) {
            wm = "Unix";
            os = "Linux " + System.getProperty("os.arch");
        }
        else if (platform == Platform.OSX) {
            wm = "Macintosh";
            os = System.getProperty("os.name");
        }

        // The result has the form "Memento Database/<version> (<wm>; U; <os>; JRE
        // <java.version>)", with the version read from the app properties.
        return String.format("%s/%s (%s; U; %s; JRE %s)", "Memento Database",
                MementoApp.app.getProperties().getProperty("version"),
                wm, os,
                System.getProperty("java.version"));
    }

    /**
     * Return application dir. Ensure dir exists.
     */
    public static File getAppDir() {
        // A home of /home/u gives /home/u/.memento. forceMkdir also creates missing parents. If a
        // plain file blocks the path, the IOException is rethrown unchecked.
        File appDir = new File((portable?System.getProperty("user.dir"):System.getProperty("user.home")) + File.separator+".memento");
        try {
            org.apache.commons.io.FileUtils.forceMkdir(appDir);
            return appDir;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
