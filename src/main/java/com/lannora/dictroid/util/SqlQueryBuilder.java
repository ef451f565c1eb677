/*
 * Builds SQLite SELECT text from a base table clause, optional join text appended to it, projected
 * columns, and an optional max aggregate. Android's SQLiteQueryBuilder produces the final string.
 * Each public build method narrows to buildGroupedQuery, passing null for an unused sort or group
 * and -1 for both paging values. The max aggregate is added only when a group column is given.
 */
package com.lannora.dictroid.util;

import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class SqlQueryBuilder {

    @NonNull
    private final List<String> projections = new ArrayList<String>();

    @Nullable
    private StringBuilder tables = null;

    @NonNull
    private final List<String> maxColumns = new ArrayList<String>();

    public SqlQueryBuilder(final String table) {
        this.setTables(table);
    }

    @Nullable
    private String buildMaxClause() {
        // With no columns it returns null, so nothing is added. One column "a" gives "max(a)".
        // Columns "a" and "b" give "max(coalesce(a,b))", the max over each row's first non-null
        // value among them.
        final int maxColumnCount = maxColumns.size();
        switch (maxColumnCount) {
            case 0:
                return null;
            case 1:
                return "max(" + maxColumns.get(0) + ")";
            default:
                return "max(coalesce(" +
                        TextUtils.join(",", maxColumns) + "))";
        }
    }

    private void setTables(@NonNull final String tables) {
        this.tables = new StringBuilder(tables);
    }

    public void addProjection(String projection) {
        projections.add(projection);
    }

    @SuppressWarnings("SameParameterValue")
    public void addAliasedColumn(String column, String alias) {
        addProjection(column + " AS " + alias);
    }

    @SuppressWarnings("SameParameterValue")
    public void addAliasedColumns(final String[] columns, final String... aliases) {
        // aliases must have at least as many entries as columns, or indexing throws
        // ArrayIndexOutOfBoundsException. Extra aliases are ignored.
        for (int i = 0; i < columns.length; i++) {
            addAliasedColumn(columns[i], aliases[i]);
        }
    }

    public void addMaxColumn(@NonNull final String column) {
        maxColumns.add(column);
    }

    public void leftOuterJoin(@NonNull final String join) {
        if (tables == null) {
            throw new IllegalStateException("must first set the tables before any left outer join");
        }
        // The join text is appended verbatim after a space, so the caller supplies the whole "LEFT
        // OUTER JOIN ... ON ..." clause.
        tables.append(' ').append(join);
    }

    public boolean hasMaxColumns() {
        return !maxColumns.isEmpty();
    }

    @NonNull
    public String buildQuery() {
        return buildSortedQuery(null);
    }

    @NonNull
    public String buildSortedQuery(@Nullable final String sortColumn) {
        return buildPagedQuery(sortColumn, -1, -1);
    }


    @NonNull
    public String buildPagedQuery(@Nullable final String sortColumn, int currentPage, int perPage) {
        /* Build main query */
        return buildGroupedQuery(null, sortColumn, currentPage, perPage);
    }

    @NonNull
    public String buildGroupedQuery(@Nullable final String groupColumn, @Nullable final String sortColumn, int currentPage, int perPage) {
        // Make sure the max column always comes last
        final List<String> columns = new ArrayList<String>(projections);
        if (groupColumn != null) {
            final String maxClause = buildMaxClause();
            if (maxClause != null) {
                columns.add(maxClause);
            }
        }
        final String limitClause = SqlUtil.limitClause(currentPage, perPage);

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tables.toString());
        // There is no WHERE or HAVING clause. SQLiteQueryBuilder leaves out GROUP BY, ORDER BY and
        // LIMIT when their arguments are null.
        return queryBuilder.buildQuery(
                columns.toArray(TextHelper.emptyArray), null, groupColumn, null, sortColumn, limitClause);
    }
}
