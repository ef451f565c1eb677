package cantonese;

public enum RomanizationType {
}
