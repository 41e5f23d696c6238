/*
 * Shows and edits the sort order stored for an automation, as a disabled text field with an edit
 * button beside it. The nested view model parses stored sort JSON into a SortOptions property and
 * serialises it back. The text field is bound to that property's description. The button opens
 * SortDialog and replaces the property value when the dialog is confirmed.
 */
package com.ixvara.mementofx.automation.editors;

import atlantafx.base.controls.CustomTextField;

import com.google.gson.GsonBuilder;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.dialogs.SortDialog;
import com.ixvara.mementofx.widgets.ListWidgetBuilder;
import com.ixvara.resources.CommonStrings;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.kordamp.ikonli.javafx.FontIcon;

public class AutoSortEditor extends VBox {
  public final static class AutoSortViewModel {
    private ObjectProperty<SortOptions> sortOptions;
    private Map<String, FieldTemplate> fields;

    /**
     * Fields are loaded first so the description binding can resolve template ids. Null or empty
     * JSON becomes a single ("sort_by_date", 1) entry.
     */
    public AutoSortViewModel(String sortJson, String libUUID){
      this.setFields(libUUID);
      SortOptions options = new SortOptions();
      List<ListWidgetBuilder.SortOptionsItem> sortItems = StringUtils.isEmpty(sortJson)
              ? Collections.singletonList(new ListWidgetBuilder.SortOptionsItem("sort_by_date", 1))
              : new GsonBuilder().create().fromJson(sortJson, ListWidgetBuilder.SortOptionsArray.class).getOptions();

      sortItems.forEach(i -> {
        options.getSort().add(new Pair<>(i.templateUUID, i.sortDirection));
      });
      sortOptions = new SimpleObjectProperty<SortOptions>(options);
    }

    /**
     * Returns null when the list is empty or equals the default, so the default is never written
     * out. For example, [("sort_by_date", 1)] gives null, while [("sort_by_date", 1), (uuid, 1)]
     * gives a two-item JSON array.
     */
    public String getSortJson(){
      if(sortOptions.get().getSort().isEmpty() || isDefaultSort(sortOptions.get())){
        return null;
      }

      return new GsonBuilder().create().toJson(
            new ListWidgetBuilder.SortOptionsArray(
                    sortOptions.get().getSort().stream().map(i -> new ListWidgetBuilder.SortOptionsItem(i.getKey(), i.getValue())).collect(Collectors.toList())));
    }

    /**
     * True only when there is exactly one entry, its key is "sort_by_date" and its direction is 1.
     */
    private boolean isDefaultSort(SortOptions o){
      return o.getSort().size() == 1 && "sort_by_date".equals(o.getSort().get(0).getKey()) && 1 == o.getSort().get(0).getValue();
    }

    public void setFields(String libUUID) {
      this.fields = ModelUtils.getFieldsMap(libUUID);
    }
  }

  private final CustomTextField sortField;
  private final Button editSortButton;


  public AutoSortEditor(AutoSortViewModel sortViewModel){
    super(5);

    sortField = new CustomTextField();
    sortField.setDisable(true);
    // The binding depends only on sortOptions, so it re-evaluates when a new SortOptions is set.
    // Calling setFields alone does not refresh the text.
    sortField.textProperty().bind(Bindings.createStringBinding(() -> sortViewModel.sortOptions.get().getDescription(sortViewModel.fields), sortViewModel.sortOptions));
    HBox.setHgrow(sortField, Priority.ALWAYS);

    editSortButton = new Button("", new FontIcon("fth-edit"));
    editSortButton.setOnAction(actionEvent -> showSortDialog(sortViewModel));

    getChildren().addAll(new Label(CommonStrings.getString("sort")), new HBox(5, sortField, editSortButton));
  }

  private void showSortDialog(AutoSortViewModel sortViewModel){
    SortDialog sortDialog = new SortDialog(sortViewModel.fields, sortViewModel.sortOptions.get());
    // A cancelled dialog yields an empty Optional, which leaves the current options untouched.
    sortDialog.showAndWait().ifPresent(sortOptions -> sortViewModel.sortOptions.set(sortOptions));
  }
}
