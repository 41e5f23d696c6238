/*
 * Fills a grid of labels with a library's details: owner name, created and modified times, size,
 * file count and public address. A button handler copies the address to the clipboard. option must
 * be called first, because copyLibraryAddress reads the descriptor it stores.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.db.Database;

import java.text.DateFormat;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class LibraryInfoController extends GridPane {
    @FXML
    Label address;
    @FXML
    Label author;
    @FXML
    Label created;
    @FXML
    Label modified;
    @FXML
    Label size;
    @FXML
    Label filesCount;

    private LibraryDescriptor3 descriptor;

    public void option(LibraryDescriptor3 descriptor) {
        this.descriptor = descriptor;
        author.setText(Database.DB.getUserProfile(descriptor.mOwner).getDisplayNameFull());
        // The times are read as epoch milliseconds and formatted in the default locale, with a
        // long date and a medium time.
        created.setText(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(new Date(descriptor.mCreateTime)));
        modified.setText(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(new Date(descriptor.mUpdateTime)));
        // Sizes are rounded down to whole units, e.g. 1,500,000 bytes shows as 1 MB.
        size.setText(FileUtils.byteCountToDisplaySize(descriptor.mSize));
        filesCount.setText(String.valueOf(descriptor.mFilesCount));
        address.setText(getAddress(descriptor));
    }

    public String getAddress(LibraryDescriptor3 descriptor) {
        // An alias is preferred and gives an owner-and-alias address. Otherwise the short code is
        // used, and with neither the result is null. isEmpty treats null and empty strings alike.
        if (!StringUtils.isEmpty(descriptor.mModel.mAlias)) {
            return "https://library-hub.example/" + descriptor.mOwner + "/" + descriptor.mModel.mAlias;
        } else if (!StringUtils.isEmpty(descriptor.mModel.mShorter)) {
            return "https://library-hub.example/s/" + descriptor.mModel.mShorter;
        }
        return null;
    }

    public void copyLibraryAddress(ActionEvent actionEvent) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(getAddress(descriptor));
        clipboard.setContent(content);
    }
}
