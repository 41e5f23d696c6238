/*
 * EntryField pairs a field template with its parsed content, the remote file list, and the stored
 * FieldValueModel3 it came from. Content is stored as Gson JSON, and the template's controller
 * interprets it for string, object and empty-value answers. createModel() builds a new value model
 * from the current content while keeping the author and time of modelSource.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class EntryField implements Comparable<EntryField> {

    private FieldTemplate template;
    private FieldContent content;
    private List<FieldValueModel3.RemoteFileModel3> remoteFiles;

    /**
     * Kept for author and time, which createModel() carries into new models.
     */
    private FieldValueModel3 modelSource;

    private EntryField() {
    }

    public EntryField(FieldTemplate template, FieldContent content) {
        this.template = template;
        this.content = content;
        this.modelSource = new FieldValueModel3(template.getNumber(), ModelUtils.gson.toJson(content));
    }

    public static EntryField create(FieldTemplate template, FieldValueModel3 model){
        EntryField f = new EntryField();
        f.template = template;
        // The JSON is parsed without a null check on the stored content.
        f.content = ModelUtils.gson.fromJson(model.mContent, FieldContent.class);
        f.remoteFiles = model.getRemoteFiles();
        f.modelSource = model;
        return f;
    }

    public static EntryField createDefault(FieldTemplate template){
        EntryField f = new EntryField();
        f.template = template;
        // The controller supplies empty content, and modelSource is its JSON with the template's
        // number.
        f.content = f.getController().createDefaultEmptyContent(template);
        f.modelSource = new FieldValueModel3(template.getNumber(), ModelUtils.gson.toJson(f.content));
        return f;
    }

    public static EntryField create(FieldTemplate template, String content){
        EntryField f = createDefault(template);
        // Null content keeps the controller default, so create(t, null) is the same as
        // createDefault(t).
        if (content != null) {
            f.replaceContent(ModelUtils.gson.fromJson(content, FieldContent.class));
        }
        return f;
    }

    public void replaceContent(FieldContent content) {
        this.content = content;
        // Rebuilds modelSource as a new value model, so author and time come from the new object
        // rather than the old model.
        this.modelSource = new FieldValueModel3( template.getNumber(), ModelUtils.gson.toJson(content) );
    }

    public FieldValueModel3 createModel(){

        FieldValueModel3 newModel = new FieldValueModel3(template.getNumber(),
                ModelUtils.gson.toJson(content));
        newModel.author = this.modelSource.author;
        newModel.mTime = this.modelSource.mTime;
        newModel.mRemoteFiles = remoteFiles;
        // Only file-based controllers add local file models; remote files are always copied over,
        // even when null.
        if (template.getController() instanceof FilesFieldControllerBase){
            newModel.mFiles = ((FilesFieldControllerBase)template.getController()).createLocalFileModels(this);
        }
        return newModel;
    }

    public FieldValueModel3.RemoteFileModel3 findRemoteFile(String path) {
        if (remoteFiles == null){
            return null;
        }

        // Returns null when there is no remote list or no path matches exactly.
        return  remoteFiles.stream().filter(t -> t.mPath.equals(path)).findFirst().orElse(null);
    }

    public void clearRemoteFiles(Set<String> validPathSet) {
        if (this.remoteFiles == null) {
            return;
        }

        // Keeps only remote files whose path is in validPathSet; a null list stays null.
        this.remoteFiles = this.remoteFiles.stream().filter(rf -> validPathSet.contains(rf.mPath))
                .collect(Collectors.toList());
    }

    public void clearAllRemoteFiles() {
        this.remoteFiles = null;
    }

    public FieldControllerBase getController(){
        return template.getController();
    }

    public FieldTemplate getTemplate() {
        return template;
    }

    public FieldContent getContent() {
        return content;
    }

    public int getNumber(){
        return template.getNumber();
    }

    public String getStringValue(){
        return template.getController().getStringValue(this);
    }

    public Object getObjectValue(){
        return template.getController().getObjectValue(this);
    }

    public boolean isEmptyValue(){
        return template.getController().isEmptyValue(this);
    }

    @Override
    public int compareTo(EntryField o) {
        // Ordering follows the template, and Entry's sorted() streams rely on this.
        return this.template.compareTo(o.getTemplate());
    }

    public Object getAttribute() {
        return template.getController().getAttributes(content);
    }

    public void setAttributes(Object lAttr) {
        template.getController().setAttributes(content, lAttr);
    }

    public String getLibUUID(){
        return template.getLibUUID();
    }

    /**
     * Restores content only; modelSource is left as it was, which createModel() does not read for
     * content.
     */
    public void rollback(FieldContent content) {
        this.content = content;
    }

}
