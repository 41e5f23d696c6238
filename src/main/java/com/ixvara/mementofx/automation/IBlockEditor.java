/*
 * Contract for one block type's editor: it builds a view model for a block and the property
 * controls for that model.
 */
package com.ixvara.mementofx.automation;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.mementofx.controllers.AutoEditorController;

import java.util.List;

import javafx.scene.Node;

public interface IBlockEditor<T extends AutoBlock, M extends AutoEditorController.BlockViewModelBase> {
    List<Node> createProperties(M blockModel, AutoBlockContext context);
    M createViewModel(T block, AutoEditorController.RuleViewModel ruleViewModel);
}
