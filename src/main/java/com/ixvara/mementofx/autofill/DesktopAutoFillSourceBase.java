/*
 * Base for the desktop autofill sources: a subclass supplies a query URL and a parser, and
 * executeRequest fetches that URL over HTTP with the subclass's headers and turns the body into
 * SourceProduct results. Subclass constructors declare the fields they can fill through the
 * add*Fields helpers. A static registry keyed by source code holds one instance of each built-in
 * source and is filled once when the class loads. getSource looks a source up from AutofillRules,
 * and listSources returns the supported sources in registration order. Extra per-product requests,
 * headers, delays, languages and the base URL are hooks with defaults that subclasses may
 * override.
 */
package com.ixvara.mementofx.autofill;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponse;
import com.ixvara.droidbase.autofill.AutoFillSourceBase;
import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.autofill.bgg.BGGSource;
import com.ixvara.mementofx.autofill.google.GoogleBookSource;
import com.ixvara.mementofx.autofill.igdb.IGDBSource;
import com.ixvara.mementofx.autofill.library.LibrarySource;
import com.ixvara.mementofx.autofill.musicbrainz.MBAlbumsSource;
import com.ixvara.mementofx.autofill.musicbrainz.MBArtistsSource;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.autofill.themoviedb.DBMoviesSource;
import com.ixvara.mementofx.autofill.themoviedb.DBSerialsSource;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.IntListFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.TagsFieldController;
import com.ixvara.mementofx.fields.URLFieldController;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public abstract class DesktopAutoFillSourceBase extends AutoFillSourceBase implements ITitledObject {
    private static final Logger log = Logger.getLogger(DesktopAutoFillSourceBase.class.getName());
    /** Languages offered by the catalog sources that take a language. */
    protected static final List<String> CATALOG_LANGUAGES = List.of("en", "de", "fr", "es", "it", "pt", "ru", "uk",
            "pl", "nl", "sv", "cs", "tr", "ja", "ko", "zh");

    /**
     * Key into CommonStrings for the kind of object the source finds; a null or empty key makes
     * getFullTitle fall back to the bare title.
     */
    public abstract String getObjectTitleId();

    @Override
    public abstract String getTitle();

    public abstract String getIconId();

    public String getEmptyProductIconImageId(){
        return null;
    }

    /**
     * With a non-empty key the localized object name comes first: for BGGSource with the delimiter
     * " - ", the result is the CommonStrings text for "autofill.source.bgg" followed by " -
     * boardgamegeek.com".
     */
    public String getFullTitle(String delimiter) {
        if(StringUtils.isNotEmpty(getObjectTitleId()))
            return CommonStrings.getString(getObjectTitleId()) + delimiter + getTitle();
        else
            return getTitle();
    }

    public String getTitle(AutofillRules fields){
        return getTitle();
    }

    /**
     * Each helper passes every id to addField together with the field controller classes that the
     * field may be mapped to; text fields accept only StringFieldController.
     */
    protected final void addTextFields(String... fields){
        for(String fieldId : fields){
            addField(fieldId,
                    StringFieldController.class);
        }
    }

    /**
     * Integer values may go to an int, int-list or plain string field.
     */
    protected final void addIntFields(String... fields){
        for(String fieldId : fields){
            addField(fieldId,
                    IntFieldController.class,
                    IntListFieldController.class,
                    StringFieldController.class);
        }
    }
    protected final void addImageFields(String... fields){
        for(String fieldId : fields){
            addField(fieldId, ImageFieldController.class);
        }
    }

    protected final void addLinkFields(String... fields){
        for(String fieldId : fields){
            addField(fieldId, URLFieldController.class);
        }
    }

    /**
     * Multi-valued data such as lists of names may go to string, multi-choice, checkbox or tag
     * fields.
     */
    protected final void addMultiChooseFields(String... fields){
        for(String fieldId : fields){
            addField(fieldId,
                    StringFieldController.class,
                    MultiChoiceFieldController.class,
                    CheckboxesFieldController.class,
                    TagsFieldController.class);
        }
    }

    /**
     * Per-search options built by createExecutionContext and passed to getQueryURL and
     * executeExtraRequest; lang stays null unless the source supports a language option.
     */
    public static class SourceExecutionContext {
        public String lang;
    }

    /**
     * Hook for fetching more data about one product after the search; BGGSource overrides it to
     * fill in details from a second request.
     */
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException{
        //default not make anything
    }

    /**
     * Headers for the request that executeRequest sends; BGGSource builds on this empty set to add
     * its authorization and user agent.
     */
    protected HttpHeaders createHeaders(){
        return new HttpHeaders();
    }

    public List<SourceProduct> executeRequest(String query, String format, SourceExecutionContext executionContext) throws ProductSearchException, IOException {
        // A null or empty query returns an empty list without any network call.
        if(StringUtils.isEmpty(query))
            return Collections.emptyList();

        String url = getQueryURL(query, format, executionContext);
        log.log(Level.INFO, "Exec auto fill request: " + url);

        HttpResponse response = HttpClientHelper.get(url, createHeaders());
        // A non-success status is only logged and yields an empty list, so callers cannot tell it
        // apart from a search with no hits; an IOException from reading the body propagates.
        if(response.isSuccessStatusCode()) {
            List<SourceProduct> result = parseResult(parseResponse(response));
            log.log(Level.INFO, "Receive auto fill " + result.size() + " results");
            return result;
        }else{
            log.log(Level.INFO, "Fail execute auto fill " + response.getStatusCode() + " " + response.getStatusMessage() );
        }

        return Collections.emptyList();
    }

    /**
     * Overridable step between the raw response and parseResult; by default it reads the whole
     * body as a string.
     */
    protected String parseResponse(HttpResponse response) throws IOException {
        return response.parseAsString();
    }

    protected abstract List<SourceProduct> parseResult(String content);

    protected abstract String getQueryURL(String query, String format, SourceExecutionContext executionContext);

    public static DesktopAutoFillSourceBase getSource(AutofillRules rules) {
        // Null rules or an unregistered source code give null.
        return rules != null ? sourcesMap.get(rules.getSourceCode()) : null;
    }

    /**
     * Declared before the static block, so the map exists when register runs during class
     * initialization; LinkedHashMap keeps registration order for listSources.
     */
    private static final Map<String, DesktopAutoFillSourceBase> sourcesMap = new LinkedHashMap<>();

    static {
        // Each source is keyed by its getCode value, so a later source with the same code would
        // replace the earlier one.
        register(new DBMoviesSource(), new DBSerialsSource(),
                new MBAlbumsSource(), new MBArtistsSource(),
                new GoogleBookSource(),new IGDBSource(), new BGGSource(),
                new JavaScriptSource(), new LibrarySource());
    }

    public static Collection<DesktopAutoFillSourceBase> listSources(){
        // Builds a new list on each call and leaves out sources whose isSupport is false.
        return sourcesMap.values().stream()
                .filter(AutoFillSourceBase::isSupport)
                .collect(Collectors.toList());
    }

    private static void register(DesktopAutoFillSourceBase... sources){
        for(DesktopAutoFillSourceBase source : sources)
            sourcesMap.put(source.getCode(), source);
    }

    public long getRequestDelay(){
        return 350;
    }

    public SourceExecutionContext createExecutionContext(AutofillRules rules, LocalLibrary sourceLibrary){
        SourceExecutionContext executionContext = new SourceExecutionContext();
        // The rules choose lang from listLanguages only when the source supports a language
        // option; otherwise the context stays empty.
        if(isSupportLangOption()){
            executionContext.lang = rules.getLang(listLanguages());
        }
        return executionContext;
    }

    public List<AutoFillSourceField> listDesktopSourceFields(AutofillRules currRules) {
        return listSourceFields(currRules);
    }

    public StringConverter<AutoFillSourceField> getSourceFieldTitleConverter(){
        return new TitledObjectStringConverter<>();
    }

    public IAddAutofillDataSourceConfig getDataSourceConfigBuilder(){
        return null;
    }

    public long getInputDelay(){
        return 350;
    }

    /** The "name" of the first items of a JSON array of objects, comma-joined; null for no array. */
    protected static String joinNames(JSONArray array, int max) {
        // Example: with max 2 over [{"name":"A"},{"name":"B"},{"name":"C"}] the result is "A,B";
        // an element without a name adds an empty string, and an empty array gives "".
        return array == null ? null : IntStream.range(0, Math.min(max, array.length()))
                .mapToObj(i -> array.getJSONObject(i).optString("name")).collect(Collectors.joining(","));
    }

    /**
     * The base address of this source's web service: the user config may point it elsewhere with
     * "autofill_url_" + code, otherwise the service's own address is used.
     */
    protected String getBaseURL(String defaultURL) {
        // When the app is not running (MementoApp.app is null) or the property is empty, the
        // default address is used.
        String url = MementoApp.app != null ? MementoApp.app.getUserConfig().getProperty("autofill_url_" + getCode()) : null;
        return StringUtils.isNotEmpty(url) ? url : defaultURL;
    }
}
