package com.lannora.dictroid.framework;

import app.search.AnkiCollection;

import java.util.Map;

import search.QueryPlan;

import search.BaseQuery;

/**
 * Plan of a query over the loaded language contexts that support it, each with the query switched
 * to its own language.
 */
public class MappedQueryPlan implements QueryPlan {

    private final BaseQuery query;

    /**
     * In the order of AppContext's language map, so the default language comes first.
     */
    private final Map<AnkiCollection, BaseQuery> langContextQueries;

    public MappedQueryPlan(BaseQuery query, Map<AnkiCollection, BaseQuery> langContextQueries) {
        this.query = query;
        this.langContextQueries = langContextQueries;
    }

    @Override
    public BaseQuery getQuery() {
        return query;
    }

    /**
     * The query as planned; each language context runs its own switched copy.
     */
    public BaseQuery getCurrentQuery() {
        return query;
    }

    @Override
    public String toString() {
        return "MappedQueryPlan:" + query + " " + langContextQueries.values();
    }
}
