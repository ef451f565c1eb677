package app.stream;

public class QueryState {
}
