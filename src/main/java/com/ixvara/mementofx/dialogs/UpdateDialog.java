/*
 * Shows an alert about a new version unless its build number was skipped before, then acts on the
 * chosen button. The skipped build is kept as text in the database's main string options under
 * IGNORE, and only Skip writes it. Download and Changes open an address taken from the update
 * info.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.CheckUpdateService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import org.apache.commons.lang3.StringUtils;

/**
 * Offers a new version: download it, read the changes, skip this version or be reminded later.
 * A skipped version is not offered again until a check is asked for from the menu.
 */
public class UpdateDialog {
    /**
     * Key in the main string options that holds the skipped build number.
     */
    private static final String IGNORE = "update_ignore";

    public static void open(CheckUpdateService.UpdateInfo info) {
        String build = String.valueOf(info.getBuildNumber());
        // A stored build equal to this one means the user skipped it; a newer build differs and is
        // shown.
        if (build.equals(Database.DB.mainOptionsString().get(IGNORE))) {
            return;
        }
        ButtonType download = new ButtonType(CommonStrings.getString("update.download"), ButtonBar.ButtonData.OK_DONE);
        ButtonType changes = new ButtonType(CommonStrings.getString("update.changelog"), ButtonBar.ButtonData.HELP);
        ButtonType skip = new ButtonType(CommonStrings.getString("update.skip"), ButtonBar.ButtonData.OTHER);
        ButtonType later = new ButtonType(CommonStrings.getString("update.later"), ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, String.format(CommonStrings.getString("update.new_version"),
                info.getVersion()), download, changes, skip, later);
        alert.setTitle(CommonStrings.getString("update.title"));
        alert.setHeaderText(null);
        // MementoApp.app must be set before open() is called.
        MementoApp.app.initTheme(alert);
        // Later, or closing the alert, does nothing, so the version is offered again on the next
        // check.
        alert.showAndWait().ifPresent(b -> {
            if (b == download) {
                URIUtils.openURI(downloadURL(info));
            } else if (b == changes) {
                URIUtils.openURI(info.getChangelogURL());
            } else if (b == skip) {
                Database.DB.mainOptionsString().put(IGNORE, build);
                Database.DB.commit();
            }
        });
    }

    private static String downloadURL(CheckUpdateService.UpdateInfo info) {
        // A null os.name counts as not Windows.
        if (StringUtils.containsIgnoreCase(System.getProperty("os.name"), "win")) {
            String win64 = info.getDownloadURLWin64();
            // The 64-bit Windows download is used only when it is given and os.arch contains 64,
            // as in "amd64"; otherwise the generic Windows one is used.
            return StringUtils.isNotEmpty(win64) && System.getProperty("os.arch", "").contains("64") ? win64 : info.getDownloadURLWin();
        }
        return info.getDownloadURL();
    }
}
