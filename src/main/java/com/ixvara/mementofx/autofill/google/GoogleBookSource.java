/*
 * Searches Google Books volumes over HTTP and maps each volume into a SourceProduct. The
 * constructor declares the fillable field names; parseResult fills values under those same names,
 * so the two lists must stay in step.
 */
package com.ixvara.mementofx.autofill.google;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.utils.URIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Books from the Google Books API (volumes search). A barcode query searches by ISBN.
 */
public class GoogleBookSource extends DesktopAutoFillSourceBase {
    /**
     * Identifies this source to the rest of the program and is returned by getCode.
     */
    public static final String CODE = "google_books";

    public GoogleBookSource() {
        // These names are the value keys that parseResult passes to addValue.
        addTextFields("Title", "Subtitle", "Publisher", "Published date", "Description", "ISBN", "Language");
        addIntFields("Pages");
        addImageFields("Cover");
        addMultiChooseFields("Authors", "Categories");
        addLinkFields("Info");
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.books";
    }

    @Override
    public String getTitle() {
        return "books.google.com";
    }

    @Override
    public String getIconId() {
        return null;
    }

    @Override
    public boolean isSupportLangOption() {
        // Language choice is supported, and the chosen language reaches getQueryURL through the
        // execution context as langRestrict.
        return true;
    }

    @Override
    public List<String> listLanguages() {
        return CATALOG_LANGUAGES;
    }

    @Override
    protected String getQueryURL(String query, String format, SourceExecutionContext executionContext) {
        // A barcode scan becomes an ISBN search, e.g. "9780306406157" becomes
        // "isbn:9780306406157"; any other format sends the text as it is.
        String q = "barcode".equals(format) ? "isbn:" + query : query;
        // Asks for at most 20 volumes; the query is URL-encoded and langRestrict is added only
        // when the context has a language.
        return getBaseURL("https://www.googleapis.com/books/v1") + "/volumes?maxResults=20&q=" + URIUtils.encodeURLSafe(q)
                + (executionContext != null && executionContext.lang != null ? "&langRestrict=" + executionContext.lang : "");
    }

    @Override
    protected List<SourceProduct> parseResult(String content) {
        List<SourceProduct> products = new ArrayList<>();
        // A reply without "items", as for no matches, leaves the loop empty and returns an empty
        // list.
        JSONArray items = new JSONObject(content).optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject info = item.optJSONObject("volumeInfo");
            // Volumes without volumeInfo are skipped and produce no product.
            if (info == null) {
                continue;
            }
            String authors = join(info.optJSONArray("authors"));
            JSONObject images = info.optJSONObject("imageLinks");
            // Null when the volume has no image links or no thumbnail.
            String thumb = images != null ? images.optString("thumbnail", null) : null;
            // The suggestion shows the small thumbnail, falling back to the thumbnail; a missing
            // title gives an empty suggestion title.
            SourceProduct product = new SourceProduct(item.optString("id"), info.optString("title"), authors,
                    images != null ? images.optString("smallThumbnail", thumb) : null);
            // optString with a null default stores null for missing keys instead of empty text.
            product.addValue("Title", info.optString("title", null));
            product.addValue("Subtitle", info.optString("subtitle", null));
            product.addValue("Authors", authors);
            product.addValue("Publisher", info.optString("publisher", null));
            product.addValue("Published date", info.optString("publishedDate", null));
            product.addValue("Description", info.optString("description", null));
            // Stored as text; getInt throws if pageCount is not numeric, failing the whole parse.
            product.addValue("Pages", info.has("pageCount") ? String.valueOf(info.getInt("pageCount")) : null);
            product.addValue("Categories", join(info.optJSONArray("categories")));
            product.addValue("Language", info.optString("language", null));
            // The cover uses the larger thumbnail, not the small one used for the suggestion.
            product.addValue("Cover", thumb);
            product.addValue("Info", info.optString("infoLink", null));
            product.addValue("ISBN", isbn(info.optJSONArray("industryIdentifiers")));
            products.add(product);
        }
        return products;
    }

    private static String join(JSONArray array) {
        // Joins with commas and no spaces, e.g. ["A","B"] gives "A,B"; a missing array gives null,
        // and a non-string element makes getString throw.
        return array == null ? null : IntStream.range(0, array.length()).mapToObj(array::getString).collect(Collectors.joining(","));
    }

    /** The ISBN-13 when given, else the ISBN-10. */
    private static String isbn(JSONArray ids) {
        String isbn = null;
        // The first ISBN_13 returns at once; ISBN_10 keeps the last one seen, e.g. [ISBN_10
        // "0306406152", ISBN_13 "9780306406157"] gives the ISBN_13.
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject id = ids.getJSONObject(i);
            if ("ISBN_13".equals(id.optString("type"))) {
                return id.optString("identifier");
            }
            if ("ISBN_10".equals(id.optString("type"))) {
                isbn = id.optString("identifier");
            }
        }
        return isbn;
    }
}
