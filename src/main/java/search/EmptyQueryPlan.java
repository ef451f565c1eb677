package search;

public class EmptyQueryPlan implements QueryPlan {
}
