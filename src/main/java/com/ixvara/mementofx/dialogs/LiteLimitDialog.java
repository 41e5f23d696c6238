/*
 * Tells the user that a lite version limit has been reached and offers Cancel or an upgrade
 * button. With no result converter, the dialog returns the pressed ButtonType, so callers can spot
 * the upgrade choice by its APPLY button data.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class LiteLimitDialog extends Dialog<ButtonType> {

    public LiteLimitDialog(){
        setTitle(CommonStrings.getString("welcome.lite_version"));
        setContentText(CommonStrings.getString("lite_version.limit"));
        ButtonType upgradeButton = new ButtonType(CommonStrings.getString("limit.upgrade"), ButtonBar.ButtonData.APPLY);
        getDialogPane().getButtonTypes().addAll( ButtonType.CANCEL, upgradeButton);
        MementoApp.app.initTheme(this);
    }
}
