/*
 * Edits a library's automation triggers and script permissions, and saves them into the library's
 * options and the triggers manager. OK and Apply run the same save. Apply consumes its event so
 * the dialog stays open, while OK lets the event through so the dialog closes after saving. A
 * left-aligned Help button opens a menu of help topics instead of closing the dialog.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.TriggersController;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

public class LibraryTriggersDialog extends DialogFXMLBase<ButtonType, TriggersController> {

    public LibraryTriggersDialog(LocalLibrary library) {
        super("/views/triggers.fxml");
        setResizable(true);
        setTitle(CommonStrings.getString("automation") + " - " + library.getTitle());
        UIUtils.setDialogIcon(this, "/images/toolbar/source-code-32.png");
        getController().init(library);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.APPLY, ButtonType.OK);
        final Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the button's default action, so the save finishes before OK
        // closes the dialog.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> saveTriggers(library));
        final Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.setMinHeight(600);
        stage.setMinWidth(1100);
        final Node applyButton = getDialogPane().lookupButton(ButtonType.APPLY);
        // Consuming the event stops the dialog's own button handling, so Apply saves and leaves
        // the dialog open.
        applyButton.addEventFilter(ActionEvent.ACTION, ae -> {saveTriggers(library); ae.consume();} );
        setupHelpMenu();
    }

    private void setupHelpMenu(){
        // LEFT button data puts Help at the left end of the button bar, apart from Cancel, Apply
        // and OK.
        final ButtonType helpButton = new ButtonType(CommonStrings.getString("menu.help"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().add(helpButton);
        final Button helpButtonNode = (Button) getDialogPane().lookupButton(helpButton);
        ContextMenu contextMenu = new ContextMenu();
        MenuItem helpRules = new MenuItem(CommonStrings.getString("auto.rules"));
        MenuItem helpScripts = new MenuItem(CommonStrings.getString("library.scripts"));
        MenuItem helpAPI = new MenuItem(CommonStrings.getString("script.api"));
        contextMenu.getItems().addAll(helpRules, helpScripts, helpAPI);
        helpRules.setOnAction(event -> {
            MementoApp.openHelp("automation-rules");
        });
        helpScripts.setOnAction(event -> {
            URIUtils.openURI("https://scripts.appvendor.example");
        });
        helpAPI.setOnAction(event -> {
            URIUtils.openURI("https://scripts.appvendor.example/script_api");
        });
        // The menu opens under the Help button, and consuming the click keeps the dialog from
        // treating Help as a closing button.
        helpButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            contextMenu.show(helpButtonNode, Side.BOTTOM, 0, 0);
            event.consume();
        });
    }

    /**
     * Both option fields are set before persist, so the triggers and permissions are written to
     * the library in one call. Only after that are the permissions handed to the triggers manager,
     * the cache for this library's UUID cleared and the library model pushed.
     */
    private void saveTriggers(final LocalLibrary library){
        final List<Trigger> triggers = getController().getTriggers(true);
        library.getOptions().mTriggers = Trigger.toJson(triggers);
        library.getOptions().mScriptsPermissions = getController().getCurrentPermissions().toJson();
        library.persist();
        TriggersManager.INSTANCE.savePermissions(library.getUuid(), getController().getCurrentPermissions());
        TriggersManager.INSTANCE.clearCache(library.getUuid());
        ModelUtils.pushLibraryModel(library);
    }
}
