package search;

/**
 * How a query is to be run: which query, over which language contexts.
 */
public interface QueryPlan {

	BaseQuery getQuery();

	/**
	 * The query as it is currently run, e.g. in the current search language.
	 */
	BaseQuery getCurrentQuery();
}
