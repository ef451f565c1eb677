package cantonese;

public class JyutpingIndex extends app.core.PhoneticIndex {
}
