package search;

public interface QueryPlan {
}
