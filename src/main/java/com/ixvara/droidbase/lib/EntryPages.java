/*
 * Stores a record's entry layout: ordered pages, each holding a title, field indexes and
 * master-library assignments, and saves it to JSON with Gson under short keys. One page may be
 * flagged as the default; when none is flagged, getDefaultPage falls back to the first page. Each
 * master-library id should sit on at most one page: setPageForMasterLibrary removes the id from
 * every page before adding it to the target, and lookups for an unassigned id go to the default
 * page. Display settings (steps mode, name and description line limits, notes, AI settings) are
 * saved along with the pages.
 */
package com.ixvara.droidbase.lib;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EntryPages {

    /**
     * A single page. The default page stores DEFAULT_PAGE_TITLE_CODE in _title instead of text,
     * and the title is resolved when it is read.
     */
    public static class EntryPage implements ITitledObject{

        @SerializedName("t")
        public String            _title;

        @SerializedName("f")
        public List<Integer>    _fieldIndexes = new ArrayList<>();

        @SerializedName("ml")
        public List<String>     _masterLibraries = new ArrayList<>();

        //aggregation invisible to this library
        @SerializedName("inv")
        public Set<String>     _invisibleMasterLibraries = new HashSet<>();

        //hide only aggregated values
        @SerializedName("hide_aggr")
        public Set<String>     _hideAggrMasterLibraries = new HashSet<>();

        @SerializedName("d")
        private boolean         _default = false;

        @SerializedName("hidden")
        private boolean         _hidden = false;

        public boolean isHidden(){
            return _hidden;
        }

        public void setHidden(boolean hidden){
            _hidden = hidden;
        }

        public boolean isDefault(){
            return _default;
        }

        @Override
        public String getTitle() {
            // Swaps the placeholder code for the string from CommonStrings; other titles are
            // returned as stored.
            if(DEFAULT_PAGE_TITLE_CODE.equals(_title)){
                return CommonStrings.getString("default_entry_page_title");
            }
            return _title;
        }

        public void addMasterLibrary(String libUUID){
            // Gson sets the list to null when the JSON holds null for "ml", so it is recreated
            // before adding.
            if(_masterLibraries == null){
                _masterLibraries = new ArrayList<>();
            }
            // Duplicates are not checked here; setPageForMasterLibrary clears the id from every
            // page first.
            _masterLibraries.add(libUUID);
        }

        public void removeMasterLibrary(String libUUID){
            if(_masterLibraries != null){
                // List.remove(Object) removes only the first equal entry.
                _masterLibraries.remove(libUUID);
            }
        }

        public boolean isEmpty() {
            return (_fieldIndexes.size() == 0) && (_masterLibraries.size() == 0);
        }
    }


    @SerializedName("pages")
    private List<EntryPage> _pages = new ArrayList<>();

    @SerializedName("steps")
    private boolean steps;

    /**
     * Gson uses the explicit no-argument constructor, so these defaults of 1 and 2 remain when the
     * keys are missing from the JSON.
     */
    @SerializedName("name_max_lines")
    private int nameMaxLines = 1;

    @SerializedName("desc_max_lines")
    private int descMaxLines = 2;

    @SerializedName("notes")
    private String notes;

    @SerializedName("ai_settings")
    private String aiSettings;

    public static final String      DEFAULT_PAGE_TITLE_CODE =        "def_page_title";

    private static final Gson gson = new Gson();

    public String toJsonString(){
        return gson.toJson(this);
    }

    public static EntryPages fromJson(String jsonString){
        // A null or empty string gives a new instance with default settings instead of going to
        // Gson.
        if(jsonString == null || jsonString.length() == 0){
            return new EntryPages();
        }
        return gson.fromJson(jsonString, EntryPages.class);
    }

    /**
     * Builds a flagged page with the placeholder title and a copy of the given field numbers; the
     * caller must add it with addPage.
     */
    public static EntryPage createDefaultPage(List<Integer> fieldNumber){
        EntryPage p = new EntryPage();
        p._default = true;
        p._title = DEFAULT_PAGE_TITLE_CODE;
        p._fieldIndexes.addAll(fieldNumber);
        return p;
    }

    public EntryPages(){
    }

    public List<EntryPage> getPages() {
        return _pages;
    }

    public boolean isSinglePage(){
        // Zero pages or one page both count as a single page.
        return _pages.size() < 2;
    }

    public boolean isEmpty(){
        return (_pages == null) || (_pages.size() == 0);
    }

    public void addPage(EntryPage p){
        _pages.add(p);
    }

    public boolean isSteps() {
        return steps;
    }

    public void setSteps(boolean steps) {
        this.steps = steps;
    }

    public int getNameMaxLines() {
        return nameMaxLines;
    }

    public EntryPages setNameMaxLines(int nameMaxLines) {
        this.nameMaxLines = nameMaxLines;
        return this;
    }

    public int getDescMaxLines() {
        return descMaxLines;
    }

    public EntryPages setDescMaxLines(int descMaxLines) {
        this.descMaxLines = descMaxLines;
        return this;
    }

    /**
     * Returns the first flagged page; if none is flagged, the first page; if there are no pages,
     * null.
     */
    public EntryPage getDefaultPage(){
        for(EntryPage p : _pages){
            if(p.isDefault())
                return p;
        }
        return (_pages != null && _pages.size() > 0) ? _pages.get(0) : null;
    }

    /**
     * Drops every field index not in the set on each page; for example, page fields [1,4,7] with
     * the set {1,7} become [1,7].
     */
    public void clearMissingFields(Set<Integer> fieldNumbers){
        for (EntryPage p : _pages){
            p._fieldIndexes.retainAll(fieldNumbers);
        }
    }

    public EntryPage removeFieldNumber(int number){
        for(EntryPage p : _pages){
            // Integer.valueOf makes remove match by value rather than by position. Only the first
            // page that holds the number is changed and returned; null if no page holds it.
            if(p._fieldIndexes.remove(Integer.valueOf(number))){
                return p;
            }
        }
        return null;
    }


    /**
     * Clearing the id from every page first keeps the id on a single page. The given page is not
     * checked to be in _pages.
     */
    public void setPageForMasterLibrary(String libraryUUID, EntryPage page){
        for(EntryPage p : _pages){
            p.removeMasterLibrary(libraryUUID);
        }
        page.addMasterLibrary(libraryUUID);
    }

    /**
     * Returns the first page listing the id, else the default page (which may be null when there
     * are no pages).
     */
    public EntryPage getPageForMasterLibrary(String libraryUUID){
        for(EntryPage p : _pages){
            if(p._masterLibraries != null && p._masterLibraries.contains(libraryUUID)){
                return p;
            }
        }
        return getDefaultPage();
    }

    /**
     * Clears the flag on the page getDefaultPage returns, which may be the unflagged first page,
     * then flags p.
     */
    public void setDefaultPage(EntryPage p){
        getDefaultPage()._default = false;
        p._default = true;
    }

    /**
     * Swaps p with the page before it; for example, p at index 2 trades places with index 1. The
     * first page stays put.
     */
    public void upPage(EntryPage p){
        int i = _pages.indexOf(p);
        if(i == 0) return;

        _pages.set(i, _pages.get(i-1));
        _pages.set(i-1, p);
    }

    public void downPage(EntryPage p){
        int i = _pages.indexOf(p);
        // The last page cannot move down, so the method returns without change.
        if(i == _pages.size()-1) return;

        _pages.set(i, _pages.get(i+1));
        _pages.set(i+1, p);
    }

    public String getNotes() {
        return notes;
    }

    public EntryPages setNotes(String notes) {
        this.notes = notes;
        return this;
    }

    public String getAiSettings() {
        return aiSettings;
    }

    public EntryPages setAiSettings(String aiSettings) {
        this.aiSettings = aiSettings;
        return this;
    }

}
