package app.core;

public class HanziFont {
}
