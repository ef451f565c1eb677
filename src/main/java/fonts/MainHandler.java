package fonts;

public class MainHandler {
}
