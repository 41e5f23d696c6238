package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.resources.CommonStrings;

import impl.org.controlsfx.skin.ListSelectionViewSkin;

import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.util.Pair;

import org.controlsfx.control.ListSelectionView;

/**
 * Sort dialog: the user picks sort fields with a direction for each, or switches to manual
 * sorting.
 */
public class SortDialogController {
    @FXML
    private ListSelectionView<FieldTemplate> listSelectionView;
    @FXML
    private RadioButton sortByField, sortManually;
    private RadioButton sortOrderAsc, sortOrderDesc;
    private boolean initTargetList = false;
    private FieldTemplate selectTargetField;
    /**
     * Keyed by field uuid: 1 is ascending, 2 descending. A missing key counts as ascending in the
     * cell text, the radio buttons and getSortOptions.
     */
    private Map<String, Integer> sortOrderByField;
    /**
     * Set while code selects a radio button itself, so the toggle listener does not write that
     * choice back.
     */
    private boolean sortOrderToggleSkip;

    public void initialize(Map<String, FieldTemplate> fields, SortOptions defaultSortOptions) {
        sortOrderByField = new HashMap<>();

        // The buttons must exist before the list is set up, since the target-list selection
        // listener enables them and selects them.
        optionSortOrderButtons();

        setupListSelectionView(fields, defaultSortOptions);

        setupSortManuallyOption(defaultSortOptions);
    }

    private void optionSortOrderButtons() {
        //настраиваем панель сортировки
        ToggleGroup sortOrderToggle = new ToggleGroup();
        sortOrderAsc = new RadioButton(CommonStrings.getString("sort.asc"));
        sortOrderAsc.setToggleGroup(sortOrderToggle);
        sortOrderDesc = new RadioButton(CommonStrings.getString("sort.desc"));
        sortOrderDesc.setToggleGroup(sortOrderToggle);
        //блокируем кнопки до первого выбора
        setSortOrderGroupDisabled(true);
        //при переключении кнопок сохраняем порядок сортировки для выбранного поля
        sortOrderToggle.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // Null while nothing in the target list is selected, and then there is no field to
            // store a direction for.
            if (selectTargetField == null) {
                return;
            }
            if (sortOrderToggleSkip) {
                return; //если мы переключаем состояние сами, то сохранением Selected занимается другой код
            }  //индекс 2 для DESC и 1 для ASC
            sortOrderByField.put(selectTargetField.getUuid(), newValue == sortOrderAsc ? 1 : 2);
            //обновляем список, иначе надписи рядом с
            //элементом в списке не обновятся
            listSelectionView.getTargetItems().set(listSelectionView.getTargetItems().indexOf(selectTargetField), selectTargetField);
        });

        listSelectionView.setTargetFooter(new HBox(15, sortOrderAsc, sortOrderDesc));
    }

    private void setupListSelectionView(Map<String, FieldTemplate> fields, SortOptions defaultSortOptions) {
        //исключаем поля для которых сортировка не поддерживается
        fields.values().stream()
                .filter(f -> f.getController().isSorted() && !defaultSortOptions.isExists(f))
                .sorted()
                .forEach(f -> listSelectionView.getSourceItems().add(f));

        //добавляем спец поле - дата создания записи в список выбора
        FieldTemplate createDateFakeField = new FieldTemplate("sort_by_date", CommonStrings.getString("sort.creation_time"));
        //добавляем сортируемые поля в целевой список
        defaultSortOptions.getSort().stream()
                .filter(so -> fields.containsKey(so.getKey()) || "sort_by_date".equals(so.getKey()))
                .forEach(so -> {
                    // Tries to hook the target list's selection. Before a skin exists this does
                    // nothing and the skin listener below retries; the flag keeps the hook to a
                    // single install.
                    optionTargetListView();
                    listSelectionView.getTargetItems().add(fields.getOrDefault(so.getKey(), createDateFakeField));
                    sortOrderByField.put(so.getKey(), so.getValue());
                });
        // The creation-date entry is not in fields. When saved, it was placed above in the target
        // list at its saved position with its saved direction; otherwise it goes in the source list.
        if (!defaultSortOptions.isExists(createDateFakeField))
            listSelectionView.getSourceItems().add(createDateFakeField);

        listSelectionView.setCellFactory(param -> new ListCell<FieldTemplate>() {
            @Override
            protected void updateItem(FieldTemplate item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    //специальная обработка для отсортированных
                    if (listSelectionView.getTargetItems().contains(item)) {
                        Integer order = sortOrderByField.get(item.getUuid());
                        // Null or 1 shows the up arrow. Any other value shows the down arrow.
                        String orderSymbol = order == null || order == 1 ? "\u2191" : "\u2193"; // стандартный для ASC / ↓ для DESC
                        setText(item.getTitle() + " " + orderSymbol);
                    } else
                        setText(item.getTitle());
                } else
                    setText("");
            }
        });
        // The skin may be created only once the control is shown, and that is when the target
        // ListView can first be reached; when it exists already, the hook is installed now.
        listSelectionView.skinProperty().addListener(observable -> optionTargetListView());
        optionTargetListView();
    }

    private void setupSortManuallyOption(SortOptions defaultSortOptions) {
        sortManually.setSelected(defaultSortOptions.isSortManually());
        // While manual sorting is on the field lists are disabled. Their contents are kept but
        // ignored by getSortOptions.
        listSelectionView.disableProperty().bind(sortManually.selectedProperty());
    }

    private void optionTargetListView() {
        if (initTargetList) {
            return;
        }
        // Casts to the ControlsFX skin implementation to reach its target ListView. getSkin is
        // null until the control has a skin.
        ListSelectionViewSkin selectionViewSkin = (ListSelectionViewSkin) listSelectionView.getSkin();
        if (selectionViewSkin == null) {
            return;
        }
        ListView<FieldTemplate> targetListView = selectionViewSkin.getTargetListView();
        targetListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            //обновляем состояние радио кнопок в зависимости от выделения в таблице
            selectTargetField = newValue;
            if (selectTargetField == null) {
                setSortOrderGroupDisabled(true);
            } else {
                setSortOrderGroupDisabled(false);
                Integer sortOrder = sortOrderByField.get(selectTargetField.getUuid());
                sortOrderToggleSkip = true;
                // Any stored value other than 1 selects descending.
                if (sortOrder != null && sortOrder != 1)
                    sortOrderDesc.setSelected(true);
                else
                    sortOrderAsc.setSelected(true);
                sortOrderToggleSkip = false;
            }
        });
        initTargetList = true; //чтобы не добавлять listener повторно
    }

    private void setSortOrderGroupDisabled(boolean disabled) {
        sortOrderDesc.setDisable(disabled);
        sortOrderAsc.setDisable(disabled);
    }

    public SortOptions getSortOptions() {
        SortOptions sortOptions = new SortOptions();
        // Manual sorting yields the single entry "sort_manually". Otherwise the entries follow the
        // target list order, with ascending as the default.
        if (sortManually.isSelected()) {
            sortOptions.getSort().add(new Pair("sort_manually", 1));
        } else {
            listSelectionView.getTargetItems().forEach(f -> sortOptions.getSort().add(new Pair<>(f.getUuid(), sortOrderByField.getOrDefault(f.getUuid(), 1))));
        }
        return sortOptions;
    }
}
