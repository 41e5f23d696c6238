/*
 * Edits an email-sending block. The view model copies recipient, subject and body into string
 * properties and writes them back into a new EmailBlock in createBlock. createProperties returns
 * three value fields, each given a supplier that builds a DefaultAutoBlockValuesSource over the
 * block context, plus a button that opens the SMTP settings dialog. That button does not touch
 * this block's view model.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.actions.EmailBlock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.automation.IBlockEditor;
import com.ixvara.mementofx.automation.picker.DefaultAutoBlockValuesSource;
import com.ixvara.mementofx.controllers.AutoEditorController;
import com.ixvara.mementofx.dialogs.EmailSMTPSettingsDialog;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;

public class EmailBlockEditor implements IBlockEditor<EmailBlock, EmailBlockEditor.EmailBlockViewModel> {

  public static class EmailBlockViewModel extends AutoEditorController.BlockViewModelBase {
    private final StringProperty to;
    private final StringProperty subject;
    private final StringProperty body;

    public EmailBlockViewModel(EmailBlock block) {
      super(block);
      this.to = new SimpleStringProperty(block.getTo());
      this.subject = new SimpleStringProperty(block.getSubject());
      this.body = new SimpleStringProperty(block.getBody());
    }

    @Override
    public EmailBlock createBlock() {
      // Values are passed through as they stand, including null for fields never set.
      return new EmailBlock(to.get(), subject.get(), body.get());
    }

    @Override
    public StringProperty description() {
      return subject;
    }
  }

  @Override
  public List<Node> createProperties(EmailBlockViewModel block, AutoBlockContext blockContext) {
    Button editSMTPButton = new Button(CommonStrings.getString("smtp_client_settings"));
    editSMTPButton.setMaxWidth(Integer.MAX_VALUE);
    editSMTPButton.setOnAction(actionEvent -> EmailSMTPSettingsDialog.openEmailSettings());
    // Each field receives a supplier rather than a values source, so a new
    // DefaultAutoBlockValuesSource is built each time the supplier is called. The body field gets
    // false where the other fields get true.
    return List.of(new AutoBlockValueField("auto.email.to", block.to, () -> new DefaultAutoBlockValuesSource(blockContext), true),
            new AutoBlockValueField("auto.email.subject", block.subject, () ->  new DefaultAutoBlockValuesSource(blockContext), true),
            new AutoBlockValueField("auto.email.body", block.body, () ->  new DefaultAutoBlockValuesSource(blockContext), false),
            editSMTPButton);
  }

  @Override
  public EmailBlockViewModel createViewModel(EmailBlock block, AutoEditorController.RuleViewModel rule) {
    return new EmailBlockViewModel(block);
  }
}
