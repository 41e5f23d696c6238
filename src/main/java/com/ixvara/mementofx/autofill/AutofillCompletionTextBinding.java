/*
 * Binds a text field to autofill suggestions from a DesktopAutoFillSourceBase and shows each
 * SourceProduct in a popup list cell built from FXML. The suggestion provider runs the source's
 * search. Its call listener then updates the shared haveIcons flag, which the popup skin hands to
 * every cell so each row knows whether any result in the latest batch has an image. A small
 * progress indicator sits at the right of the field. Choosing a suggestion writes its title into
 * the field only when the format is "text".
 */
package com.ixvara.mementofx.autofill;

import atlantafx.base.controls.CustomTextField;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.controllers.SourceProductListCellController;
import com.ixvara.mementofx.ui.controls.AutoCompletionTextBinding2;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;

import impl.org.controlsfx.skin.AutoCompletePopup;
import impl.org.controlsfx.skin.AutoCompletePopupSkin;

import java.util.Collection;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Skin;

public class AutofillCompletionTextBinding extends AutoCompletionTextBinding2<SourceProduct> {
    /**
     * Every list cell shares this through the popup skin and reads it each time it renders, so it
     * reflects the most recent batch of results.
     */
    private BooleanProperty haveIcons = new SimpleBooleanProperty(false);
    /**
     * Stays null when the three-argument constructor is used, and then completeUserInput never
     * writes into the field.
     */
    private String format;
    public AutofillCompletionTextBinding(CustomTextField completionTarget, DesktopAutoFillSourceBase source,
                                         DesktopAutoFillSourceBase.SourceExecutionContext executionContext,
                                         String format) {
        this(completionTarget, source, new AutofillSuggestionProvider(source, executionContext, format));
        this.format = format;
        // Runs after the chained constructor, so the source's input delay replaces the request
        // delay set there; for BGGSource that is 500 instead of 350.
        setDelay(source.getInputDelay());
    }

    public AutofillCompletionTextBinding(CustomTextField completionTarget,
                                         DesktopAutoFillSourceBase source,
                                         AutofillSuggestionProvider suggestionProvider) {
        // Suggestions are turned into field text by their title.
        super(completionTarget, suggestionProvider, TextUtils.creteStringConverter(SourceProduct::getTitle));

        ProgressIndicator progress = new ProgressIndicator();
        progress.setMaxSize(16, 16);
        progress.setPadding(new Insets(0, 5, 0, 0));
        // Starts hidden and is passed to the base binding through setProgressIndicator.
        progress.setVisible(false);
        completionTarget.setRight(progress);
        setProgressIndicator(progress);
        setDelay(source.getRequestDelay());
        suggestionProvider.setCallListener(sourceProducts -> {
            // True when at least one product in this result set has a non-null image URL; an empty
            // result gives false.
            haveIcons.set(isHaveIcons(sourceProducts));
        });
    }

    private boolean isHaveIcons(Collection<SourceProduct> products) {
        return products.stream().anyMatch(p -> p.getImageURL() != null);
    }

    @Override
    protected AutoCompletePopup createAutoCompletePopup() {
        return new AutoCompletePopup() {
            @Override
            protected Skin<?> createDefaultSkin() {
                return new AutoCompletePopupSkin2(this, haveIcons);
            }
        };
    }

    private static class AutoCompletePopupSkin2 extends AutoCompletePopupSkin<SourceProduct> {

        public AutoCompletePopupSkin2(AutoCompletePopup<SourceProduct> control, BooleanProperty haveIcons) {
            super(control);
            ((ListView)getNode()).setCellFactory(listView -> new SourceProductListCell(haveIcons));
        }
    }

    @Override
    protected void completeUserInput(SourceProduct completion) {
        // Putting the literal first keeps a null format from throwing; any format other than
        // "text" leaves the field text untouched.
        if("text".equals(format)){
            super.completeUserInput(completion);
        }
    }

    private static class SourceProductListCell extends ListCell<SourceProduct> {
        private BooleanProperty haveIcons;

        public SourceProductListCell(BooleanProperty haveIcons) {
            this.haveIcons = haveIcons;
        }

        @Override
        protected void updateItem(SourceProduct item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            }
            else {


                // A fresh FXML layout and controller are loaded for every non-empty update, so
                // each render reads haveIcons again.
                FXMLLoaderHelper<SourceProductListCellController> loader = new FXMLLoaderHelper<>("/views/source_product_list_cell.fxml");
                loader.getController().init(item, haveIcons.get());

                setGraphic(loader.getLayout());
                setText(null);
            }
        }
    }
}
