/*
 * Holds the sub-controllers shared by page settings screens and wires the common, access and embed
 * tabs for one page; subclasses call this first and then set up their own field selector.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.LocalLibrary;

public class WebPageSettingsControllerBase {
    public FieldSelectorController fieldSelectionController;
    public WebPageCommonSettingsController commonSettingsController;
    public WebPageAccessTabController accessTabController;
    public WebPageEmbedTabController embedTabController;

    public void init(LocalLibrary library, WebPagesController webPagesController,  WebPagesController.WebPageModelObservable page){
        commonSettingsController.init(webPagesController, page);
        accessTabController.init(page);
        embedTabController.init(webPagesController, page);
    }
}
