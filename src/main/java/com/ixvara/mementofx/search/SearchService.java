/*
 * Runs full-text searches over entries on a background task. searchSync works out which libraries
 * to search and collects the UUIDs of their indexable fields as the query fields. It then runs the
 * parsed query and maps each hit's stored uuid and library_uuid back to an entry. The library
 * filter is volatile because it is set from the calling thread and read by the task thread.
 */
package com.ixvara.mementofx.search;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;

/**
 * Full text search over the indexed fields of all enabled libraries, or of the libraries set with
 * setFilter. Results are the matching entries, best first.
 */
public class SearchService extends SearchServiceBase<List<Entry>> {

    /**
     * Caps one search at the 500 best-scoring hits.
     */
    private static final int MAX_RESULTS = 500;

    private volatile Set<String> librariesFilter;

    public void setFilter(Set<String> librariesUUIDs) {
        this.librariesFilter = librariesUUIDs;
    }

    public void setFilterAll() {
        this.librariesFilter = null;
    }

    @Override
    protected Task<List<Entry>> createTask() {
        // The query is copied now, so a search() call during the run does not change what this
        // task searches for.
        final String currentQuery = query;
        return new Task<>() {
            @Override
            protected List<Entry> call() throws Exception {
                return searchSync(currentQuery);
            }
        };
    }

    /**
     * Blank queries find nothing. Entries deleted from the store since indexing are skipped.
     */
    public List<Entry> searchSync(String queryString) {
        if (StringUtils.isBlank(queryString)) {
            return Collections.emptyList();
        }
        // An empty filter set searches nothing, while null means every enabled library.
        Set<String> libraries = librariesFilter != null ? librariesFilter
                : Database.DB.listEnabledLibraries().stream().map(LocalLibrary::getUuid).collect(Collectors.toSet());
        String[] fields = libraries.stream().flatMap(l -> ModelUtils.getFields(l).stream())
                .filter(f -> f.getController() instanceof IIndexField).map(FieldTemplate::getUuid).toArray(String[]::new);
        // With no indexable fields the parser would have nothing to search, so the index is not
        // touched.
        if (fields.length == 0) {
            return Collections.emptyList();
        }
        // The searcher is acquired here and always handed back in the finally block.
        IndexSearcher searcher = Search.GET.getIndexSearcher();
        try {
            MultiFieldQueryParser parser = new MultiFieldQueryParser(fields, Search.GET.getAnalyzer());
            List<Entry> result = new ArrayList<>();
            for (ScoreDoc d : searcher.search(Search.GET.createQuery(parser, queryString, libraries), MAX_RESULTS).scoreDocs) {
                // Only the two stored ids are loaded, not the whole document.
                var doc = searcher.storedFields().document(d.doc, Set.of("uuid", "library_uuid"));
                result.add(ModelUtils.getEntry(doc.get("library_uuid"), doc.get("uuid")));
            }
            return result.stream().filter(Objects::nonNull).collect(Collectors.toList());
        } catch (IOException | ParseException e) {
            // Wrapping the checked errors in an unchecked one makes a failed search fail the task.
            throw new RuntimeException(e);
        } finally {
            Search.GET.release(searcher);
        }
    }
}
