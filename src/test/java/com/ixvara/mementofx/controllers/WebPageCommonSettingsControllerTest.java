/*
 * Tests for the web page settings controllers, each loading its view from FXML and driving it with
 * a fixture library. Controller creation and calls run inside fx, which returns the values that
 * the test thread then asserts on. The status test checks the labels of the choice's converter.
 * The access test checks that adding a user keeps the entries already stored on the page. The
 * theme test checks that a failed background upload leaves the stored URL in place.
 */
package com.ixvara.mementofx.controllers;

import static com.ixvara.mementofx.dialogs.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.stubs.cloud.CloudServerStandIn;
import com.ixvara.web.WebPageFormBody;
import com.ixvara.web.WebPageModel;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.Test;

class WebPageCommonSettingsControllerTest {

    @Test
    void statusChoiceNamesTheStatusItStands() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Pages");
        String[] shown = fx(() -> {
            WebPagesController pages = new FXMLLoaderHelper<WebPagesController>("/views/web_pages.fxml").getController();
            // The general settings controller is handed this pages controller in its init, so the
            // pages controller is initialized first.
            pages.init(library, new LibraryDescriptor3());
            WebPageCommonSettingsController general = new FXMLLoaderHelper<WebPageCommonSettingsController>("/views/web_page_common_settings.fxml").getController();
            general.init(pages, WebPagesController.WebPageModelObservable.create(
                    new WebPageModel().setId("p1").setName("Form").setPath("form").setType(0).setStatus(WebPageModel.STATUS_UNPUBLISHED), library));
            // Converts both the current value (unpublished) and the published constant, so the
            // test covers the shown selection and one other choice.
            return new String[]{general.pageStatus.getConverter().toString(general.pageStatus.getValue()),
                    general.pageStatus.getConverter().toString(WebPageModel.STATUS_PUBLISHED)};
        });
        assertEquals("Hidden", shown[0]);
        assertEquals("Published", shown[1]);
    }

    @Test
    void accessListKeepsAnotherUsersGroupWhenEdited() throws Exception {
        LibraryFixture.start();
        CloudServerStandIn server = new CloudServerStandIn(null);
        server.start(0);
        try {
            MementoAPI.GET.setMementoServerUrl("http://127.0.0.1:" + server.getPort());
            // Logs in as ann; the page holds one entry for ann and one for bob, and the expected
            // set keeps both once carol is added.
            MementoAPI.GET.login("ann", "a-pass");
            WebPagesController.WebPageModelObservable page = WebPagesController.WebPageModelObservable.create(new WebPageModel()
                    .setId("p2").setName("Form").setPath("form").setType(0).setAuth(2).setUsers(Set.of("@ann:team", "@bob:crew")),
                    LibraryFixture.library("Access"));
            Set<String> stored = fx(() -> {
                WebPageAccessTabController access = new FXMLLoaderHelper<WebPageAccessTabController>("/views/web_page_access_tab.fxml").getController();
                access.init(page);
                access.usersList.getItems().add("carol");
                // Copied on the FX thread so the assertion sees the page's users as they stood
                // right after the edit.
                return Set.copyOf(page.auth().users());
            });
            assertEquals(Set.of("@ann:team", "@bob:crew", "carol"), stored);
        } finally {
            server.stop();
            // Runs even when an assertion fails, so the client no longer points at the stopped
            // server's port.
            MementoAPI.GET.setMementoServerUrl("http://127.0.0.1:9");
        }
    }

    @Test
    void failedBackgroundUploadKeepsTheStoredImage() throws Exception {
        LibraryFixture.start();
        File image = Files.write(Files.createTempFile("bg", ".png"), new byte[]{1}).toFile();
        WebPagesController.WebPageThemeSettingsModel model = WebPagesController.WebPageThemeSettingsModel.create(new WebPageFormBody());
        WebPageThemeSettingsController theme = fx(() -> {
            WebPageThemeSettingsController controller = new FXMLLoaderHelper<WebPageThemeSettingsController>("/views/web_page_theme_settings.fxml").getController();
            controller.init(model);
            // Set before the upload so the last assertion can show that the failure did not
            // overwrite it.
            model.backgroundURL().set("http://127.0.0.1:9/bg.png");
            // uploadImage is private, so it is reached by reflection with setAccessible.
            Method upload = WebPageThemeSettingsController.class.getDeclaredMethod("uploadImage", File.class);
            upload.setAccessible(true);
            upload.invoke(controller, image);
            return controller;
        });
        // The label is set later, off this call, so this polls up to 100 times at 100 ms, about 10
        // seconds, until it has text.
        for (int i = 0; i < 100 && fx(() -> theme.backgroundImageLabel.getText()) == null; i++) Thread.sleep(100);
        assertTrue(fx(() -> theme.backgroundImageLabel.getText()).startsWith("The file could not be uploaded"));
        assertEquals("http://127.0.0.1:9/bg.png", model.backgroundURL().get());
    }
}
