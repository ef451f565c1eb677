package fonts;

public class FontProvider {
}
