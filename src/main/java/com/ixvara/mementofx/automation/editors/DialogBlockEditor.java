/*
 * Edits a dialog block: a title, the message inherited from the message view model, and up to
 * three buttons (positive, negative, neutral), each with a text and an action rule. The view model
 * copies each button's title and action into string properties. createBlock rebuilds a button only
 * when its text is non-empty. createProperties adds value fields for the title and message, then,
 * per button, a text field and a selector of demanded rules bound to that button's rule property.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.actions.DialogBlock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.automation.IBlockEditor;
import com.ixvara.mementofx.automation.picker.DefaultAutoBlockValuesSource;
import com.ixvara.mementofx.controllers.AutoEditorController;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;

import org.apache.commons.lang3.tuple.Pair;

public class DialogBlockEditor implements IBlockEditor<DialogBlock, DialogBlockEditor.DialogBlockViewModel> {

  public static class DialogBlockViewModel extends MessageBlockEditor.MessageBlockViewModel {
    private final StringProperty title;
    private final StringProperty positiveRule;
    private final StringProperty positiveText;
    private final StringProperty negativeRule;
    private final StringProperty negativeText;
    private final StringProperty neutralRule;
    private final StringProperty neutralText;

    public DialogBlockViewModel(DialogBlock block){
      super(block);
      this.title = new SimpleStringProperty(block.getTitle());
      // A missing button leaves both its rule and its text null.
      this.positiveRule = new SimpleStringProperty(block.getPositiveButton() != null ? block.getPositiveButton().getAction() : null);
      this.positiveText = new SimpleStringProperty(block.getPositiveButton() != null ? block.getPositiveButton().getTitle() : null);
      this.negativeRule = new SimpleStringProperty(block.getNegativeButton() != null ? block.getNegativeButton().getAction() : null);
      this.negativeText = new SimpleStringProperty(block.getNegativeButton() != null ? block.getNegativeButton().getTitle() : null);
      this.neutralRule = new SimpleStringProperty(block.getNeutralButton() != null ? block.getNeutralButton().getAction() : null);
      this.neutralText = new SimpleStringProperty(block.getNeutralButton() != null ? block.getNeutralButton().getTitle() : null);
    }

    @Override
    public DialogBlock createBlock(){
      // The title property doubles as the block's description.
      DialogBlock block = new DialogBlock(title.get(), messageProperty().get());

      // A button whose text is null or empty is dropped, along with any rule chosen for it.
      if(positiveText.isNotEmpty().get()) {
        DialogBlock.DialogBlockButton positiveButton = new DialogBlock.DialogBlockButton();
        positiveButton.setTitle(positiveText.get());
        positiveButton.setAction(positiveRule.get());
        block.setPositiveButton(positiveButton);
      }

      if(negativeText.isNotEmpty().get()) {
        DialogBlock.DialogBlockButton negativeButton = new DialogBlock.DialogBlockButton();
        negativeButton.setTitle(negativeText.get());
        negativeButton.setAction(negativeRule.get());
        block.setNegativeButton(negativeButton);
      }

      if(neutralText.isNotEmpty().get()) {
        DialogBlock.DialogBlockButton neutralButton = new DialogBlock.DialogBlockButton();
        neutralButton.setTitle(neutralText.get());
        neutralButton.setAction(neutralRule.get());
        block.setNeutralButton(neutralButton);
      }

      return block;
    }

    @Override
    public StringProperty description() {
      return title;
    }
  }

  @Override
  public List<Node> createProperties(DialogBlockViewModel block, AutoBlockContext blockContext) {
    List<Node> properties = new ArrayList<>();

    properties.add(new AutoBlockValueField("title", block.title, () ->  new DefaultAutoBlockValuesSource(blockContext), true));
    properties.add(new AutoBlockValueField("auto.message", block.messageProperty(), () ->  new DefaultAutoBlockValuesSource(blockContext), false));

    createButtonProperties(blockContext, properties, "auto.dialog.button.positive", block.positiveText, block.positiveRule);
    createButtonProperties(blockContext, properties, "auto.dialog.button.negative", block.negativeText, block.negativeRule);
    createButtonProperties(blockContext, properties, "auto.dialog.button.neutral", block.neutralText, block.neutralRule);
    return properties;
  }

  /**
   * Adds two nodes per button: the text value field, then the rule selector. The selector drives
   * the rule property from then on.
   */
  public void createButtonProperties(AutoBlockContext blockContext, List<Node> properties, String title, StringProperty text, StringProperty rule) {
    properties.add(new AutoBlockValueField(title, text, () ->  new DefaultAutoBlockValuesSource(blockContext), true));
    Map<String, String> titles = new HashMap<>();
    // Each demanded rule pair becomes an item made of its value plus "()". The titles map links
    // that item back to the pair's key for display. For example, the pair (key "Notify", value
    // "notify") gives the item "notify()", shown as "Notify". The map is filled by peek while
    // toList consumes the stream.
    ComboBox<String> ruleSelector = new ComboBox<>(FXCollections.observableArrayList(blockContext.getDemandedRules().stream()
            .peek(p -> titles.put(p.getValue() + "()", p.getKey())).map(Pair::getValue).map(s -> s + "()").toList()));
    // Preselects the stored action, which is expected in the same "name()" form as the items.
    ruleSelector.getSelectionModel().select(rule.get());
    ruleSelector.setMaxWidth(Integer.MAX_VALUE);
    ruleSelector.setConverter(TextUtils.creteStringConverter(titles::get));

    // Unbinding first lets a property bound by an earlier call be rebound to this selector.
    // createBlock then reads whatever the selector holds.
    rule.unbind();
    rule.bind(ruleSelector.getSelectionModel().selectedItemProperty());
    properties.add(ruleSelector);
  }

  @Override
  public DialogBlockViewModel createViewModel(DialogBlock block, AutoEditorController.RuleViewModel rule) {
    // The rule is not needed here; the view model is built from the block alone.
    return new DialogBlockViewModel(block);
  }
}
