package search;

/**
 * The plan for a query that no loaded language context supports: it yields no entries.
 */
public class EmptyQueryPlan implements QueryPlan {

	private final BaseQuery query;

	public EmptyQueryPlan(BaseQuery query) {
		this.query = query;
	}

	@Override
	public BaseQuery getQuery() {
		return query;
	}

	@Override
	public BaseQuery getCurrentQuery() {
		return query;
	}

	@Override
	public String toString() {
		return "EmptyQueryPlan:" + query;
	}
}
