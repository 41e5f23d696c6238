/*
 * Looks up an entry of one library by its exact title using two index filters, and returns the
 * first hit that still maps to a stored entry.
 */
package com.ixvara.mementofx.search;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;

/**
 * Finds an entry of one library by its exact title, through the index.
 */
public class TitleSearcher {
    private final String libUUID;

    public TitleSearcher(String libUUID) {
        this.libUUID = libUUID;
    }

    /**
     * Null when no entry of the library has this title; the first one found otherwise.
     */
    public Entry find(String title) {
        // Null or empty titles return null without touching the index.
        if (StringUtils.isEmpty(title)) {
            return null;
        }
        IndexSearcher searcher = Search.GET.getIndexSearcher();
        try {
            // FILTER clauses only narrow the hits without scoring them: the title must equal an
            // indexed __title__ term and the library must equal the library_uuid term.
            BooleanQuery query = new BooleanQuery.Builder()
                    .add(new TermQuery(new Term("__title__", title)), BooleanClause.Occur.FILTER)
                    .add(new TermQuery(new Term("library_uuid", libUUID)), BooleanClause.Occur.FILTER)
                    .build();
            // Up to 10 hits are tried, skipping any whose entry was deleted since indexing.
            for (ScoreDoc d : searcher.search(query, 10).scoreDocs) {
                Entry entry = ModelUtils.getEntry(libUUID, searcher.storedFields().document(d.doc, Set.of("uuid")).get("uuid"));
                if (entry != null) {
                    return entry;
                }
            }
            return null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The searcher is always released, also after an error or an early return.
            Search.GET.release(searcher);
        }
    }
}
