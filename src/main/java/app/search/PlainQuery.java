package app.search;

public class PlainQuery extends SearchQuery {
}
