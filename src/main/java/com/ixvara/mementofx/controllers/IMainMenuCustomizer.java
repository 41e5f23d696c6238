/*
 * Implemented to add to or change the edit, data and view menus passed in.
 */
package com.ixvara.mementofx.controllers;

import javafx.scene.control.Menu;

public interface IMainMenuCustomizer {
    void customizeMainMenu(Menu editMenu, Menu dataMenu, Menu viewMenu);
}
