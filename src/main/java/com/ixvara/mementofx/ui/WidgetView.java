/*
 * Builds a card for one library widget inside a vertical box. The card has an optional header with
 * the widget's icon and title, then the content node made by the widget type's builder, and a
 * "more" menu button. The menu button shows only while at least one of the edit, copy or delete
 * callbacks is set. It lives in the header row, or shares a row with the content when there is no
 * header. The card stores the content node so that later calls to update() can hand that same node
 * back to the builder, which refreshes it in place.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.widgets.LoadLibraryWidgetsService;

import java.util.Arrays;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.kordamp.ikonli.javafx.FontIcon;

public class WidgetView extends VBox {

    /**
     * Node returned by the type's builder, or an empty Pane when the builder returns null;
     * update() passes it back to the builder, so it must stay the node that was created here.
     */
    private Node content;
    private LoadLibraryWidgetsService.WidgetItem widgetItem;

    /**
     * Each callback is read when its menu item is clicked, not when the item is built, so a
     * callback set after construction still works; its null state drives the menu button's
     * visibility and is passed to the matching menu item.
     */
    private ObjectProperty<Consumer<LoadLibraryWidgetsService.WidgetItem>> onEditListener  = new SimpleObjectProperty<>();
    private ObjectProperty<Consumer<LoadLibraryWidgetsService.WidgetItem>> onCopyListener  = new SimpleObjectProperty<>();
    private ObjectProperty<Consumer<LoadLibraryWidgetsService.WidgetItem>> onDeleteListener  = new SimpleObjectProperty<>();

    public WidgetView(LoadLibraryWidgetsService.WidgetItem widgetItem) {
        super(5);
        this.widgetItem = widgetItem;
        getStyleClass().setAll("widget_item_layout");
        setPadding(new Insets(8,10,8,10));

        // A color of -1 means the widget has no color; only a real color that is dark switches the
        // title text to white.
        boolean darkBackground = widgetItem.getWidget().getColor() != -1 && ColorUtils.isColorDark(ColorUtils.colorFromInt(widgetItem.getWidget().getColor()));

        Node menuButton = createMenuButton();
        // Binding rather than a one-time check, so calling a setter after construction makes the
        // menu button appear.
        menuButton.visibleProperty().bind(Bindings.or(Bindings.or(onEditListener.isNotNull(), onCopyListener.isNotNull()), onDeleteListener.isNotNull()));

        // The header is built if the title is shown or an icon id is set; this same flag later
        // picks where the content and menu button go.
        boolean existsHeader = widgetItem.getWidget().isDisplayName() || StringUtils.isNotEmpty(widgetItem.getWidget().getIcon());
        if( existsHeader ){
            HBox header = new HBox(5);
            //add icon if exists
            if (StringUtils.isNotEmpty(widgetItem.getWidget().getIcon())) {
                ImageView imageview = new ImageView(LibraryIconLoader.GET.loadIconById(widgetItem.getWidget().getIcon(), 24));
                header.getChildren().add(imageview);
            }

            if (widgetItem.getWidget().isDisplayName()) {
                Label title = new Label(widgetItem.getWidget().getTitle());
                title.setStyle("-fx-font-size:16;");
                if( darkBackground ){
                    title.setTextFill(Color.WHITE);
                }
                header.getChildren().add(title);
            }

            // Growing spacer that pushes the menu button to the right end of the header row.
            Pane empty = new Pane();
            HBox.setHgrow(empty, Priority.SOMETIMES);

            header.getChildren().addAll(empty, menuButton);
            // The -8 right inset lets the row extend into 8 of the card's 10 px right padding, so
            // the menu button sits nearer the edge.
            header.setPadding(new Insets(0,-8,0,0));
            header.setAlignment(Pos.CENTER_LEFT);
            getChildren().add(header);
        }

        // The builder gets this view, the widget definition and the item's data, and may return
        // null.
        content = widgetItem.getWidget().getType().builder().createView(this, widgetItem.getWidget(), widgetItem.data);
        if( content == null ){
            content = new Pane();
        }

        if( existsHeader ){
            getChildren().add(content);
        }else{
            // Without a header the menu button has no row of its own, so it shares one with the
            // content, which grows to fill the width.
            HBox.setHgrow(content, Priority.SOMETIMES);
            HBox header = new HBox(content, menuButton);
            header.setPadding(new Insets(0,-8,0,0));
            getChildren().add(header);
        }

        // Only a real color (not -1) becomes the card background, written as a hex CSS color with
        // rounded corners.
        if( widgetItem.getWidget().getColor() != -1 ){
            setStyle("-fx-background-color: #"+ColorUtils.getHexString(ColorUtils.colorFromInt(widgetItem.getWidget().getColor()))+
                    "; -fx-background-radius: 4px;");
        }
    }

    /**
     * Replaces the stored item first, so that later menu callbacks receive the new item, then lets
     * the builder refresh the existing content node and returns the builder's result unchanged.
     */
    public boolean update(LoadLibraryWidgetsService.WidgetItem widgetItem){
        this.widgetItem = widgetItem;
        return widgetItem.getWidget().getType().builder().update(widgetItem.getWidget(), content, widgetItem.data);
    }

    @NotNull
    private Node createMenuButton() {
        // Each item's action passes the current widgetItem field to whichever callback is set when
        // it is clicked; the third item's text uses the key library.permissions.delete.
        MenuButton menuButton = new MenuButton();
        menuButton.getStyleClass().add("menu-button-without-arrow");
        menuButton.setFocusTraversable(false);
        menuButton.setGraphic(new FontIcon("fth-more-horizontal"));
        menuButton.getItems().setAll(Arrays.asList(
                UIUtils.createMenuItem("edit", "fth-edit", null, actionEvent -> onEditListener.get().accept(widgetItem), null, onEditListener.isNotNull()),
                UIUtils.createMenuItem("copy", "fth-copy", null, actionEvent -> onCopyListener.get().accept(widgetItem), null, onCopyListener.isNotNull()),
                UIUtils.createMenuItem("library.permissions.delete", "fth-trash", null, actionEvent -> onDeleteListener.get().accept(widgetItem), null, onDeleteListener.isNotNull())
        ));

        return menuButton;
    }

    public void setOnEditListener(Consumer<LoadLibraryWidgetsService.WidgetItem> onEditListener) {
        this.onEditListener.set(onEditListener);
    }

    public void setOnCopyListener(Consumer<LoadLibraryWidgetsService.WidgetItem> onCopyListener) {
        this.onCopyListener.set(onCopyListener);
    }

    public void setOnDeleteListener(Consumer<LoadLibraryWidgetsService.WidgetItem> onDeleteListener) {
        this.onDeleteListener.set(onDeleteListener);
    }

    public LoadLibraryWidgetsService.WidgetItem getWidgetItem() {
        return widgetItem;
    }

}
