/*
 * Keeps one process-wide Lucene full-text index of library entries under the app directory, with
 * both the write path and searcher access. init must run first: it opens the directory, analyzer,
 * writer and a SearcherManager tied to that writer, and the other methods use those fields until
 * close nulls them. Entry writes remove or add documents keyed by the exact uuid term and tell
 * ShadowDatabase about each changed entry. Every write except deleteAll then goes through commit,
 * so the change is persisted and searchers are refreshed. indexAsync writes on one daemon thread,
 * while the other methods run on the caller's thread.
 */
package com.ixvara.mementofx.search;

import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.sql.ShadowDatabase;
import com.ixvara.mementofx.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.classic.QueryParserBase;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;

public enum Search {

    /**
     * The sole instance; all index state lives in its fields, so every caller shares one writer
     * and one searcher manager.
     */
    GET;

    private static final Logger log = Logger.getLogger(Search.class.getName());

    private FSDirectory indexDir;
    private Analyzer analyzer;
    private IndexWriter indexWriter;
    private SearcherManager searcherManager;
    /**
     * One worker thread runs indexAsync jobs one at a time in submission order, so queued
     * delete-then-add pairs never interleave with each other.
     */
    private final ExecutorService indexExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IndexWriter-Thread");
        t.setDaemon(true); // allow JVM to shutdown gracefully
        return t;
    });

    public void init(){
        try {
            // Lifts the boolean clause limit so the library filter built by createQuery can hold
            // as many library terms as needed.
            BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);

            indexDir = FSDirectory.open(Paths.get(new File(SystemUtils.getAppDir(), "index9").getPath()));
            analyzer = new StandardAnalyzer();
            indexWriter = new IndexWriter(indexDir, new IndexWriterConfig(analyzer));
            // The manager opens readers straight from the writer with deletes applied, so
            // maybeRefresh after a commit shows new and removed documents without reopening the
            // directory.
            searcherManager = new SearcherManager(indexWriter, true, true, null);
        }catch (IOException ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * Closes the searcher manager before the writer and nulls both; after this, calls other than
     * close need init to run again.
     */
    public synchronized void close(){
        try {
            if (searcherManager != null) {
                searcherManager.close();
            }
            if (indexWriter != null) {
                indexWriter.close();
            }
            searcherManager = null;
            indexWriter = null;
        }catch (IOException ex){
            throw new RuntimeException(ex);
        }
    }

    public void deleteAll(){
        try {
            // Removes every document and commits at once, so the empty index is on disk.
            indexWriter.deleteAll();
            indexWriter.commit();
        }catch (IOException ex){
            throw new RuntimeException(ex);
        }
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    public IndexSearcher getIndexSearcher(){
        try {
            // Each acquired searcher must be handed back through release, or the manager keeps its
            // reader referenced.
            return searcherManager.acquire();
        }catch (IOException ex){
            throw new RuntimeException(ex);
        }
    }

    public void release(IndexSearcher searcher){
        try{
            if(searcher != null)
                searcherManager.release(searcher);
        }catch (IOException ex){
            throw new RuntimeException(ex);
        }
    }

    public Query createQuery(QueryParserBase queryParser, String queryString, Set<String> librariesUUIDs) throws ParseException {

        // The user text is escaped first so Lucene operators in it are read as plain characters,
        // then normalized to a prefix search; for example foo becomes foo* and matches foobar.
        Query q = queryParser.parse(normalizeQueryString(QueryParser.escape(queryString)));

        if (librariesUUIDs != null) {
            BooleanQuery.Builder libraryQuery = new BooleanQuery.Builder();
            // Each library becomes an optional exact term on library_uuid, and the minimum of one
            // means a document must belong to at least one listed library.
            librariesUUIDs.forEach(l -> libraryQuery.add(new TermQuery(new Term("library_uuid", l)), BooleanClause.Occur.SHOULD));
            libraryQuery.setMinimumNumberShouldMatch(1);

            BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
            finalQuery.add(q, BooleanClause.Occur.MUST);
            // FILTER restricts hits without changing scores, so ranking comes only from the text
            // query; an empty set leaves a filter with no clauses, which no document passes.
            finalQuery.add(libraryQuery.build(), BooleanClause.Occur.FILTER);

            q = finalQuery.build();
        }

        return q;
    }

    private String normalizeQueryString(String query) {

        // Strips Unicode control, format and other category C characters before the ending checks
        // look at the text.
        query = query.replaceAll("\\p{C}", "");

        StringBuilder queryBuilder = new StringBuilder(query);
        // Appends a wildcard unless the text already ends in one, a space or a quote, so foo
        // becomes foo* while foo followed by a space stays an exact term search.
        if (!query.endsWith("*") && !query.endsWith(" ") && !query.endsWith("\"")) {
            queryBuilder.append("*");
        }

        if (query.startsWith("\"") && !query.endsWith("\"")) {
            queryBuilder.deleteCharAt(0);
        }

        return queryBuilder.toString();
    }

    public void index(String libUUID, Collection<EntryModel3> entries){
        // Field templates are looked up once for the library and shared by all entries; the single
        // commit after the loop makes the whole batch visible together, and an IOException stops
        // the batch as a RuntimeException.
        Collection<FieldTemplate> fields = ModelUtils.getFields(libUUID);
        try {
            for (EntryModel3 e : entries) {
                indexModel(libUUID, fields, e);
            }
            commit();
        }catch (IOException ex){
            throw new RuntimeException(ex);
        }
    }

    private void indexModel(String libUUID, Collection<FieldTemplate> fields, EntryModel3 entryModel) throws IOException{
        // Deleting by uuid first makes re-indexing replace the old document instead of adding a
        // second one, and it is the whole effect for removed entries.
        indexWriter.deleteDocuments(new Term("uuid", entryModel.getUUID()));

        // entries with status 2 are only removed from the index
        if(entryModel.getStatus() == 2)
            return;

        Entry entry = Entry.create(entryModel, fields, libUUID);

        ShadowDatabase.notifyUpdatedItem(entry);
        indexWriter.addDocument(createDocument(libUUID, entry, new LibraryAccessManager(libUUID))); //TODO optimize it
    }

    public void deleteLibrary(String libUUID){
        try {
            indexWriter.deleteDocuments(new Term("library_uuid", libUUID));
            commit();
        }catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    public void indexAsync(String libUUID, Entry entry) {
        ShadowDatabase.notifyUpdatedItem(entry);
        // ShadowDatabase is notified and the document is built on the caller's thread; only the
        // writer calls and commit run on the executor, so failures there are logged rather than
        // thrown to the caller.
        Document doc = createDocument(libUUID, entry, new LibraryAccessManager(libUUID));
        indexExecutor.submit(() -> {
            try {
                indexWriter.deleteDocuments(new Term("uuid", entry.getUUID()));
                indexWriter.addDocument(doc);
                commit();
            } catch (IOException e) {
                // log error instead of crashing
                log.log(java.util.logging.Level.WARNING, "Can't write index", e);
            }
        });
    }

    public void batchIndex(String libUUID, Collection<Entry> entries){
        // Unlike index, this adds documents without first deleting by uuid, and one
        // LibraryAccessManager serves the whole batch.
        LibraryAccessManager lam = new LibraryAccessManager(libUUID);
        try {
            for (Entry e : entries) {
                ShadowDatabase.notifyUpdatedItem(e);
                indexWriter.addDocument(createDocument(libUUID, e, lam));
            }
            commit();
        }catch (IOException ex){
            throw new RuntimeException(ex);
        }
    }

    public void delete(List<Entry> entries){
        try{
            entries.forEach(ShadowDatabase::notifyDeletedItem);
            // ShadowDatabase hears of each removal first, then all uuid terms go to one
            // deleteDocuments call.
            indexWriter.deleteDocuments(entries.stream().map(e -> new Term("uuid", e.getUUID())).toArray(Term[]::new));
            commit();
        }catch (IOException ex){
            throw new RuntimeException(ex);
        }
    }

    private void commit() throws IOException {
        indexWriter.commit(); // write to disk
        searcherManager.maybeRefresh(); // make IndexSearcher see new docs
    }

    private Document createDocument(String libUUID, Entry entry, LibraryAccessManager lam){
        Document doc = new Document();

        // StringField indexes the value as one untokenized term, which is why the exact TermQuery
        // lookups on uuid and library_uuid in this class match.
        doc.add(new StringField("uuid", entry.getUUID(), Field.Store.YES));
        doc.add(new StringField("library_uuid", libUUID, Field.Store.YES));
        doc.add(new StringField("__title__", entry.getTitle(), Field.Store.YES));

        // A field is indexed only if its controller implements IIndexField, it has a value and the
        // access manager shows it; the controller builds the Lucene field.
        entry.getFields().stream()
                .filter(f -> f.getTemplate().getController() instanceof IIndexField
                        && !f.isEmptyValue()
                        && lam.isFieldVisible(f))
                .forEach(f -> doc.add(((IIndexField)f.getTemplate().getController()).getIndex(f)));

        return doc;
    }
}
