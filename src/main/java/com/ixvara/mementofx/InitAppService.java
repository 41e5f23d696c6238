/*
 * Runs application startup as a JavaFX Service whose task executes off the FX thread. The steps
 * run in this order: load bundled fonts, set up the currency map, register the BouncyCastle
 * security provider, initialise the database with the recovery flag, then initialise search and
 * the comments and history caches. Any exception thrown by a step ends the task, skips the
 * remaining steps and triggers failed().
 */
package com.ixvara.mementofx;

import com.ixvara.droidbase.utils.CurrencyMap;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.cache.LibrariesHistoryCache;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.fields.MoneyFieldController;
import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.mementofx.search.Search;

import java.awt.FontFormatException;
import java.io.IOException;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.text.Font;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class InitAppService extends Service<Void> {

    private static final Logger log = Logger.getLogger(InitAppService.class.getName());
    /**
     * Read inside call() when the task runs, so it must be set before the service is started.
     */
    private boolean databaseRecoveryMode = false;

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                loadFonts();
                loadCurrency();
                // Security.addProvider returns -1 and adds nothing when a provider with the same
                // name is already installed, so rerunning the task does not register duplicates.
                Security.addProvider(new BouncyCastleProvider());

                Database.DB.init(databaseRecoveryMode);
                Search.GET.init();
                LibrariesCommentsCache.GET.init();
                LibrariesHistoryCache.GET.init();
                return null;
            }
        };
    }

    /**
     * Returns this so the flag can be set in a chain before start().
     */
    public InitAppService setDatabaseRecoveryMode(boolean databaseRecoveryMode) {
        this.databaseRecoveryMode = databaseRecoveryMode;
        return this;
    }

    /**
     * The Light variant is loaded separately in loadFonts before this list.
     */
    private static List<String> fonts = Arrays.asList(
            "/fonts/Roboto-Regular.ttf",
            "/fonts/Roboto-Bold.ttf",
            "/fonts/Roboto-Italic.ttf",
            "/fonts/Roboto-BoldItalic.ttf",

            "/fonts/RobotoMono-Regular.ttf",
            "/fonts/RobotoMono-Bold.ttf",
            "/fonts/RobotoMono-Italic.ttf",
            "/fonts/RobotoMono-BoldItalic.ttf",

            "/fonts/RobotoSlab-Regular.ttf",
            "/fonts/RobotoSlab-Bold.ttf",
            "/fonts/RobotoSlab-Light.ttf",
            "/fonts/RobotoSlab-Thin.ttf");

    private void loadFonts() throws IOException, FontFormatException {
        // getResource returns null for a missing resource, so toExternalForm throws and the task
        // fails. The size 10 is only the requested size of the returned Font.
        Font.loadFont(MementoApp.class.getResource("/fonts/Roboto-Light.ttf").toExternalForm(), 10);
        for (String font : fonts){
            Font.loadFont(MementoApp.class.getResource(font).toExternalForm(), 10);
        }
    }

    private void loadCurrency(){
        // The currency map is initialised with the loader before the default locale is set from
        // the current language.
        CurrencyMap.INSTANCE.init(MoneyFieldController.currencyFilesLoader);
        CurrencyMap.INSTANCE.setDefaultLocale(LanguageManager.GET.getLangLocale());
    }

    @Override
    protected void failed() {
        super.failed();
        log.log(Level.SEVERE, "Can't init app", getException());
    }
}
