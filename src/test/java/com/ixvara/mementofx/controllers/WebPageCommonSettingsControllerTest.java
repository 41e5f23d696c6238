/*
 * Checks that the web page status choice box shows each status by a display name rather than its
 * code. A web pages controller is loaded for a fixture library. The general settings pane is then
 * initialised with that controller and an unpublished page model, and the box's converter is read
 * for the current value and for the published status.
 */
package com.ixvara.mementofx.controllers;

import static com.ixvara.mementofx.dialogs.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.web.WebPageModel;

import org.junit.jupiter.api.Test;

class WebPageCommonSettingsControllerTest {

    @Test
    void statusChoiceNamesTheStatusItStands() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Pages");
        String[] shown = fx(() -> {
            WebPagesController pages = new FXMLLoaderHelper<WebPagesController>("/views/web_pages.fxml").getController();
            pages.init(library, new LibraryDescriptor3());
            WebPageCommonSettingsController general = new FXMLLoaderHelper<WebPageCommonSettingsController>("/views/web_page_common_settings.fxml").getController();
            general.init(pages, WebPagesController.WebPageModelObservable.create(
                    new WebPageModel().setId("p1").setName("Form").setPath("form").setType(0).setStatus(WebPageModel.STATUS_UNPUBLISHED), library));
            // Both strings are read inside the FX-thread job and returned as an array, so the
            // assertions run outside it.
            return new String[]{general.pageStatus.getConverter().toString(general.pageStatus.getValue()),
                    general.pageStatus.getConverter().toString(WebPageModel.STATUS_PUBLISHED)};
        });
        // The current value, STATUS_UNPUBLISHED, is shown as Hidden.
        assertEquals("Hidden", shown[0]);
        assertEquals("Published", shown[1]);
    }
}
