package crypto;

public interface ObjectStringifier {
}
