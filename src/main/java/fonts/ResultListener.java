package fonts;

public interface ResultListener {
}
