package crypto;

public class CipherFactory {
}
