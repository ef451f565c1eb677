package search;

public class SearchQuery extends BaseQuery {
}
