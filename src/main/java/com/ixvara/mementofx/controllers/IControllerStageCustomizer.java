/*
 * Implemented to adjust a Stage passed in by the caller.
 */
package com.ixvara.mementofx.controllers;

import javafx.stage.Stage;

public interface IControllerStageCustomizer {
    void customizeStage(Stage stage);
}
