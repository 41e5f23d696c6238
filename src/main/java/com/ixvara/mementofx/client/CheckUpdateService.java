/*
 * Fetches a properties file describing the latest published build on a background thread and
 * compares its build number with the running app's. The user's channel setting picks the beta file
 * or the regular one. When the check succeeds, a newer build opens the update dialog. Otherwise an
 * "already latest" alert appears only if the silent flag was turned off. checkNow clears the
 * stored update_ignore option before restarting the service, and failures are only logged.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.dialogs.UpdateDialog;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.resources.CommonStrings;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckUpdateService extends Service<CheckUpdateService.UpdateInfo> {
    /**
     * Logs under the MementoAPI class's logger name, so this service's messages appear in that
     * category rather than its own.
     */
    private static final Logger log = Logger.getLogger(MementoAPI.class.getName());

    public static class UpdateInfo extends Properties {
        public int getBuildNumber(){
            try{
                // A missing or non-numeric build_number yields 0 (parseInt of null also throws
                // NumberFormatException), so such a file never counts as newer than an installed
                // build with a positive number.
                return Integer.parseInt(getProperty("build_number"));
            }
            catch(NumberFormatException exc){
                return 0;
            }
        }

        public String getBuildTime(){
            return getProperty("build_time");
        }

        public String getDownloadURL(){
            return getProperty("download");
        }

        public String getDownloadURLWin(){
            return getProperty("download_win");
        }

        public String getDownloadURLWin64(){
            return getProperty("download_win64");
        }

        public String getChangelogURL(){
            return getProperty("changelog");
        }

        public String getVersion(){
            return getProperty("version");
        }
        public boolean isNewVersion(){
            // The installed build_number is parsed with no fallback, so a bad local value throws.
            // Example: installed 120 and remote 121 gives true; remote 120 or 0 gives false.
            return Integer.parseInt(MementoApp.app.getProperties().getProperty("build_number")) < getBuildNumber();
        }
    }

    /**
     * With the default true, an automatic check that finds no newer build shows nothing.
     */
    private boolean silent = true;  //don't show if no new version

    /**
     * Returns this so the flag can be set in the same expression that starts the service.
     */
    public CheckUpdateService setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    @Override
    protected Task<UpdateInfo> createTask() {
        return new Task<UpdateInfo>() {
            @Override
            protected UpdateInfo call() throws Exception {
                boolean beta = MementoApp.app.getUserConfigHelper().isBetaChannel();
                OkHttpClient client = HttpClientHelper.okClient;
                // The beta channel adds "_beta" to the file name; otherwise the regular file is
                // requested.
                Request request = new Request.Builder()
                        .url("https://app-updates.example/desktop/update"+(beta ? "_beta":"")+".properties")
                        .build();
                // This blocking call is made on the Task's worker thread, not the FX thread.
                Response response = client.newCall(request).execute();
                UpdateInfo prop = new UpdateInfo();
                // Properties.load reads key=value lines, so the getters above see whatever keys
                // the server file defines.
                prop.load(response.body().byteStream());
                return prop;
            }
        };
    }

    public void checkNow() {
        // The option is removed and committed before restart, so the new check runs with it
        // already gone.
        Database.DB.mainOptionsString().remove("update_ignore");
        Database.DB.commit();
        restart();
    }

    @Override
    protected void failed() {
        super.failed();
        // getException holds whatever call threw, such as a network or parse error.
        log.log(Level.WARNING, "Can't check latest version", getException());
    }

    @Override
    protected void succeeded() {
        super.succeeded();

        UpdateInfo updateInfo = getValue();
        log.info("Latest version "+updateInfo.getVersion()+" Current "+MementoApp.app.getProperties().getProperty("version"));
        // An update dialog is opened regardless of the silent flag.
        if (updateInfo.isNewVersion()){
            UpdateDialog.open(updateInfo);
        }
        else if (!silent)
        {
            // Shown only for a manual (non-silent) check that found no newer build.
            Alert alert = new Alert(Alert.AlertType.INFORMATION, CommonStrings.getString("update.have_last_version"), ButtonType.CLOSE);
            MementoApp.app.initTheme(alert);
            alert.setTitle(CommonStrings.getString("update.title"));
            alert.setHeaderText(null);
            alert.showAndWait();
        }
    }
}
