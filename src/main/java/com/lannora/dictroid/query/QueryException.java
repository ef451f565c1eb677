package com.lannora.dictroid.query;

import search.BaseQuery;

/**
 * Used to designate errors that occurred while processing a query.
 */
public class QueryException extends RuntimeException
{
    /**
     * Stored as given, with no null check, so callers may get null back.
     */
    private final BaseQuery query;

    public QueryException(String message, BaseQuery query)
    {
        super(message);
        this.query = query;
    }

    public BaseQuery getQuery()
    {
        return query;
    }
}
