package fonts;

public interface LoadCallback {
}
