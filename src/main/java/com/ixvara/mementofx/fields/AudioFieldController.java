/*
 * File field for audio. It supplies its type code, title key and icon id. It limits the file
 * chooser to common audio extensions plus an all-files option. It accepts a file list only when
 * every file's detected content type mentions audio.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.List;

import javafx.stage.FileChooser;

public class AudioFieldController extends FileFieldController {

    @Override
    public String getCode() {
        return "ft_audio";
    }

    @Override
    public String getTitle() {
        return "field.type.audio";
    }

    @Override
    protected void customizeFileChooser(FileChooser fileChooser) {
        // The parent's setup runs first, so these filters are added after whatever it adds.
        super.customizeFileChooser(fileChooser);
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.audio"), "*.mp3", "*.ogg", "*.3gp", "*.wav", "*.mid"),
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.all"), "*.*"));
    }

    @Override
    protected boolean isFilesSupported(List<File> files) {
        // A single file with no detectable content type, or a type without "audio", rejects the
        // whole list; an empty list passes.
        for(File  file : files){
            String ct = getFileContentType(file);
            if(ct == null || !ct.contains("audio")){
                return false;
            }
        }
        return true;
    }

    @Override
    public String getIconId() {
        return "mdi2f-file-music-outline";
    }

}
