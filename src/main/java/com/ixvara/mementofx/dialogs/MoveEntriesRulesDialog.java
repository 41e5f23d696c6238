/*
 * Edits the rules for moving entries out of a library and writes them to the database when OK is
 * pressed. The stored rules live in a map keyed by position, so every save rebuilds that whole map
 * from the controller's list.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.lib.MoveRule;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.controllers.MoveEntriesRulesController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;

public class MoveEntriesRulesDialog extends DialogFXMLBase<ButtonType, MoveEntriesRulesController> {

    public MoveEntriesRulesDialog(LocalLibrary library, MainController mainController) {
        super("/views/move_entries_rules.fxml");
        setTitle(CommonStrings.getString("move.rules") + " - " + library.getTitle());
        UIUtils.setDialogIcon(this, "/images/toolbar/list-16.png");
        getController().init(library, mainController);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        final Node applyButton = getDialogPane().lookupButton(ButtonType.OK);
        // Despite its name, applyButton is the OK button; its filter saves before the dialog
        // closes, and Cancel saves nothing.
        applyButton.addEventFilter(ActionEvent.ACTION, ae -> saveMoveRules(library));
    }

    private void saveMoveRules(final LocalLibrary library){
        final Map<Integer,MoveRule> rules = Database.DB.moveRules(library.getUuid());
        // Clearing first drops rules removed in the editor. Rules are then put back with keys
        // counting from zero in the controller's order, so three rules get keys 0, 1 and 2, and
        // commit makes the change permanent.
        rules.clear();
        AtomicInteger index = new AtomicInteger();
        getController().getMoveRules().forEach(rule -> {
            rules.put(index.getAndAdd(1), rule);
        });
        Database.DB.commit();
    }

}
