/*
 * Defines the card types of a Chinese Anki note and renders each type's front and back as Anki
 * template HTML with Mustache-style field placeholders. buildFront and buildAnswer each create a
 * fresh ScriptBuilder and pass it through buildFields. buildFields emits one span, anchor or
 * section per CardField and registers the JavaScript that field needs. The caller then appends the
 * script that ScriptBuilder assembles. Links inside cards are Android intents turned into URIs,
 * with the placeholders left readable for Anki to fill. The front is wrapped in a section named
 * after the template's enabler field, which DeleteEmptyCardsTask looks up by the same name.
 */
package anki.hanping;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;
import com.brisavik.dict.LinkDispatcherActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Specifies card type.
 */
public enum CardTemplate {
    /**
     * Arguments are the display name, the question-side label, the answer-side label, the question
     * field or fields, then the answer fields. Fields appear on the card in the order given.
     */
    HANZI_QUESTION("Hanzi Question", "Hanzi", "Pronunciation & Meaning",
            new CardField[]{CardField.HANZI, CardField.PLAY_BUTTON},
            CardField.HANZI, CardField.PHONETIC, CardField.NOTES, CardField.MEANING),
    PRONUNCIATION_QUESTION("Pronunciation Question", "Pronunciation",
            "Hanzi & Meaning", CardField.PHONETIC,
            CardField.PHONETIC, CardField.HANZI, CardField.NOTES, CardField.MEANING),
    LISTENING_QUESTION("Listening Question", "Listening", "Hanzi & Meaning", CardField.PLAY_BUTTON,
            CardField.PHONETIC, CardField.HANZI, CardField.NOTES, CardField.MEANING),
    CHINESE_MEANING_QUESTION("Meaning Question", "Meaning", "Hanzi & Pronunciation",
            new CardField[]{CardField.NOTES, CardField.MEANING, CardField.PLAY_BUTTON},
            CardField.NOTES, CardField.MEANING, CardField.HANZI, CardField.PHONETIC),
    /**
     * The only template for which buildFields passes true as the first flag of the phonetic,
     * meaning and notes calls on the front.
     */
    TONES_QUESTION("Tones Question", "Hidden Tones", "Revealed Tones",
            new CardField[]{CardField.HANZI, CardField.PHONETIC, CardField.NOTES, CardField.MEANING},
            CardField.HANZI, CardField.PHONETIC, CardField.NOTES, CardField.MEANING),
    ENGLISH_QUESTION("English Question", "English", "Chinese Meaning", CardField.ENGLISH,
            CardField.ENGLISH, CardField.NOTES, CardField.MEANING),
    /**
     * Shares its display name with CHINESE_MEANING_QUESTION, so both give the same enabler name.
     * fromName and isEnglishQuestion use the constant names, which differ.
     */
    ENGLISH_MEANING_QUESTION("Meaning Question", "Chinese Meaning", "English",
            new CardField[]{CardField.NOTES, CardField.MEANING},
            CardField.NOTES, CardField.MEANING, CardField.ENGLISH),;
    private static final String CLASS_NAME = CardTemplate.class.getSimpleName();
    private final String name;
    /**
     * Label for the question side, taken from the constructor's second argument.
     */
    private final String label;
    /**
     * Label for the answer side, taken from the constructor's third argument.
     */
    private final String answerLabel;
    private final CardField[] questionFields;
    private final CardField[] answerFields;

    private static String wrapSpan(@NonNull String className, @NonNull String content) {
        return String.format("<span class=%s>%s</span>", className, content);
    }

    /**
     * Builds an Anki section that shows content when the field is non-empty ('#') or when it is
     * empty ('^'). Example: ("Notes", false, "x") gives {{#Notes}}x{{/Notes}}. The first %s takes
     * the marker, and %2$s and %3$s pick the name and content by position.
     */
    private static String wrapSection(@NonNull String sectionName, boolean isInverted,
                                      @NonNull String content) {
        return String.format("{{%s%2$s}}%3$s{{/%2$s}}", isInverted ? '^' : '#', sectionName,
                content);
    }

    /**
     * Example: ("English", "Prefix") gives {{text:English}} and {{text:Prefix}}. The text: form
     * makes Anki insert the field without HTML, which suits URI arguments.
     */
    private static String[] wrapAll(String... placeholders) {
        final String[] ret = new String[placeholders.length];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = placeholder(true, placeholders[i]);
        }
        return ret;
    }

    private static String textPrefix(boolean isText, String placeholder) {
        return isText ? ("text:" + placeholder) : placeholder;
    }

    private static String placeholder(boolean isText, String placeholder) {
        return String.format("{{%s}}", textPrefix(isText, placeholder));
    }

    /**
     * Cantonese uses the Jyutping field and every other language the Pinyin field. The result
     * serves both as a field name and as a section name.
     */
    private static String romanization(Language language) {
        return language == Language.YUE ? "Jyutping" : "Pinyin";
    }

    private static String romanizationPlaceholder(boolean isText, Language language) {
        return placeholder(isText, romanization(language));
    }

    /**
     * Returns enabler field names in the same order as the input array.
     */
    static String[] enablerNames(CardTemplate[] types) {
        final String[] ret = new String[types.length];
        for (int i = 0; i < types.length; ++i) {
            ret[i] = types[i].getEnablerName();
        }
        return ret;
    }

    /**
     * A null or empty className leaves out the class attribute. The url is inserted as given
     * inside single quotes.
     */
    private static String buildAnchor(@Nullable String className, String content, String url) {
        return String.format("<a%s href='%s'>%s</a>",
                TextUtils.isEmpty(className) ? "" : " class=" + className, url, content);
    }

    /**
     * Returns null when fields has no non-null entry. Each rendered field is followed by <br>, and
     * each one after the first is also preceded by <br>. Neighbours are therefore separated by
     * <br><br>, while the last field ends with a single <br>. Each element's CSS class is the
     * lower-cased field name, which is the class ScriptBuilder's calls look up.
     */
    private String buildFields(@NonNull CardField[] fields, boolean isQuestion,
                               boolean supportsNewline, @NonNull Language language,
                               @NonNull ScriptBuilder scriptBuilder, Context context) {
        StringBuilder result = null;
        for (final CardField field : fields) {
            // Null entries are skipped without adding a separator.
            if (field == null) {
                continue;
            }
            if (result == null) {
                result = new StringBuilder();
            } else {
                result.append("<br>");
            }

            // Example: HANZI gives hanzi, PLAY_BUTTON gives play_button.
            final String className = field.name().toLowerCase(Locale.US);
            switch (field) {
                case HANZI:
                    // On the front the Hanzi are plain content; on the back they link to the
                    // entry's details.
                    if (isQuestion) {
                        result.append(wrapSpan(className, scriptBuilder.addHanziCall(true,
                                language)));
                    } else {
                        result.append(buildAnchor(
                                className,
                                scriptBuilder.addHanziCall(false,
                                        language), buildLink(
                                        LinkDispatcherActivity.ActionType.DETAILS,
                                        language, supportsNewline, context)));
                    }
                    break;
                case PHONETIC:
                    // On a tones front the phonetic call gets true. The anchor plays audio when
                    // tapped, and the Pinyin or Jyutping section drops it when that field is
                    // empty.
                    final String section = buildAnchor(className,
                            scriptBuilder.addPhoneticCall(this == TONES_QUESTION
                                    && isQuestion, language), buildLink(
                                    LinkDispatcherActivity.ActionType.PLAY, language,
                                    supportsNewline, context));
                    result.append(wrapSection(romanization(language), false, section));
                    break;
                case MEANING:
                    // The second flag is isQuestion, so every front uses toMaskedMeaning and every
                    // back toMeaning. Example: CHINESE_MEANING_QUESTION masks on its front but not
                    // on its back.
                    result.append(wrapSpan(className, scriptBuilder.addMeaningCall(this == TONES_QUESTION
                            && isQuestion, isQuestion, language)));
                    break;
                case NOTES:
                    // The Notes section hides the span entirely for notes without notes.
                    result.append(wrapSection(
                            "Notes",
                            false,
                            wrapSpan(className, scriptBuilder.addNotesCall(this == TONES_QUESTION
                                    && isQuestion, language))));
                    break;
                case ENGLISH:
                    // On the back, English links to details in English rather than in the card's
                    // language.
                    if (isQuestion) {
                        result.append(wrapSpan(className, scriptBuilder.addEnglishCall(true)));
                    } else {
                        result.append(
                                buildAnchor(
                                        className,
                                        scriptBuilder.addEnglishCall(false),
                                        buildLink(
                                                LinkDispatcherActivity.ActionType.DETAILS,
                                                Language.EN, supportsNewline, context)));
                    }
                    break;
                case PLAY_BUTTON:
                    result.append(buildAnchor(
                            className,
                            String.format("<div class=%s><div class=play_icon></div></div>", className),
                            buildLink(
                                    LinkDispatcherActivity.ActionType.PLAY,
                                    language, supportsNewline, context)));
                    // Auto-plays only when the play button is the sole field, as on
                    // LISTENING_QUESTION's front. HANZI_QUESTION has two question fields, so its
                    // button needs a tap. The click statement runs after the field calls in the
                    // built script.
                    if (fields.length == 1) {
                        scriptBuilder.clickFirstElement("play_icon");
                    }
                    break;
                default:
                    throw new IllegalStateException("Unexpected placeholder: " + field);
            }
            result.append("<br>");
        }
        if (TextHelper.isBlank(result)) {
            return null;
        }
        // The header from CardStyles goes first inside an HTML comment so it does not render. The
        // regex then turns {{/Notes}}<br><br> into <br><br>{{/Notes}}, so an empty section also
        // removes the break after it.
        result.insert(0, String.format("\n<!--\n%s-->\n", CardStyles.loadHeader(context)));
        // move <br><br> that follows a closing section tag inside that section
        return result.toString().replaceAll("(\\{\\{/[a-zA-Z]+\\}\\})<br><br>", "<br><br>$1");
    }

    /**
     * The intent carries field placeholders instead of values. English cards pass English and
     * Prefix; others pass Traditional, Simplified and the romanization field, each in {{text:...}}
     * form.
     */
    private static String buildLink(LinkDispatcherActivity.ActionType actionType,
                                    Language language, boolean supportsNewlines, Context context) {
        final Intent intent = actionType
                .toIntent(
                        wrapAll(language == Language.EN ? new String[] { "English",
                                "Prefix" } : new String[] { "Traditional", "Simplified",
                                romanization(language) }), language, "anki", true,
                        context);
        // supportsNewlines selects the android-app scheme form; otherwise the intent scheme form
        // is used.
        String result = intent.toUri(supportsNewlines ? Intent.URI_ANDROID_APP_SCHEME
                : Intent.URI_INTENT_SCHEME);
        // Percent-encoding turns the placeholders into %7B%7Btext%3A...%7D%7D, and these
        // replacements restore them for Anki to fill. The text%3A replacement must run first,
        // because after %7B%7B becomes {{ that pattern would no longer match.
        result = result.replaceAll("%7B%7Btext%3A", "{{text:").replaceAll("%7B%7B", "{{")
                .replaceAll("%7D%7D", "}}");
        return result;
    }

    /**
     * Accepts an enum constant name in any case and returns null if it is blank or unknown.
     * Example: hanzi_question gives HANZI_QUESTION, while the display name Hanzi Question fails
     * because of the space.
     */
    static CardTemplate fromName(String s) {
        if (TextHelper.isBlank(s)) {
            return null;
        }
        try {
            return valueOf(s.toUpperCase(Locale.US));
        } catch (Throwable e) {
            FileLog.debug(CLASS_NAME, "Unknown cardTemplate: " + s);
            return null;
        }
    }

    /**
     * The back is the answer fields followed by a links button, with the field scripts appended
     * last. English-question templates build that link in English.
     */
    public String buildAnswer(@NonNull Language language, boolean supportsNewlines, Context context) {
        final ScriptBuilder scriptBuilder = new ScriptBuilder();
        String result = buildFields(answerFields, false, supportsNewlines, language,
                scriptBuilder, context);
        result += String.format(
                "<br>%s\n",
                buildAnchor(
                        "links_button",
                        "links",
                        buildLink(
                                LinkDispatcherActivity.ActionType.LINKS,
                                isEnglishQuestion() ? Language.EN : language,
                                supportsNewlines, context)));
        // buildScript returns null when nothing was registered, so no empty script element is
        // added.
        final String script = scriptBuilder.buildScript(context);
        return script == null ? result : result + script;
    }

    /**
     * Strips spaces from the display name: Hanzi Question gives HanziQuestionEnabler.
     */
    String getEnablerName() {
        final String placeholderName = name.replaceAll(" ", "");
        return placeholderName + "Enabler";
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The front gets a newline and its script, then goes inside the enabler section. It therefore
     * renders only when the note's enabler field is non-empty; otherwise Anki sees an empty front.
     */
    public String buildFront(@NonNull Language language, boolean supportsNewlines, Context context) {
        final ScriptBuilder scriptBuilder = new ScriptBuilder();
        String result = buildFields(questionFields, true, supportsNewlines, language,
                scriptBuilder, context) + "\n";
        final String script = scriptBuilder.buildScript(context);
        if (script != null) {
            result += script;
        }
        return wrapSection(getEnablerName(), false, result);
    }

    /**
     * Produces Q: label, A: answer label, with both prefixes in bold.
     */
    public Spanned getSummary() {
        return TextHelper.fromFormattedHtml(
                "<b>Q:</b> %s, <b>A:</b> %s", getLabel(), getAnswerLabel());
    }

    /**
     * Both placeholders separated by one space, in text: form or raw.
     */
    private static String englishPrefixes(boolean isText) {
        return placeholder(isText, "English") + " " + placeholder(isText, "Prefix");
    }

    /**
     * True for ENGLISH_QUESTION and ENGLISH_MEANING_QUESTION, because it checks the constant name
     * rather than the display name.
     */
    public boolean isEnglishQuestion() {
        return name().toLowerCase(Locale.US).contains("english");
    }

    public String getAnswerLabel() {
        return answerLabel;
    }

    /**
     * For templates with a single question field, which is wrapped into a one-element array.
     */
    private CardTemplate(String name, String summary, String label, CardField questionField,
                         CardField... answerFields) {
        this(name, summary, label, new CardField[]{questionField}, answerFields);
    }

    /**
     * The second argument becomes label and the third becomes answerLabel.
     */
    private CardTemplate(String name, String summary, String label, CardField[] questionFields,
                         CardField... answerFields) {
        this.name = name;
        this.label = summary;
        this.answerLabel = label;
        this.questionFields = questionFields;
        this.answerFields = answerFields;
    }

    private enum CardField {
        HANZI, PHONETIC, MEANING, NOTES, ENGLISH, PLAY_BUTTON
    }

    /**
     * Collects, for one card side, the JavaScript that fills field elements plus any extra
     * statements. One instance is used per buildFront or buildAnswer call.
     */
    private static class ScriptBuilder {
        /**
         * Declaration order fixes the order in which scripts load and calls run, since calls is a
         * TreeMap over this enum.
         */
        private enum FieldKey {
            HANZI, PHONETIC, ENGLISH, NOTES, MEANING;

            private String getCssClass() {
                return name().toLowerCase(Locale.US);
            }
        }

        /**
         * Maps a field to its JavaScript expression; a null value loads the field's script without
         * setting any element. Example: CHINESE_MEANING_QUESTION's back adds NOTES first, which
         * puts null for HANZI and PHONETIC. Its later HANZI and PHONETIC calls then replace those
         * nulls.
         */
        private final Map<FieldKey, String> calls = new TreeMap<FieldKey, String>();
        /**
         * Raw statements, emitted after all field calls.
         */
        private final List<String> statements = new ArrayList<String>();

        /**
         * Clicks the first element with that class; does nothing if none exists.
         */
        private void clickFirstElement(@NonNull final String className) {
            statements.add("var elements = document.getElementsByClassName('" + className + "');");
            statements.add("if (elements.length > 0) elements[0].click();");
        }

        /**
         * Registers the call that fills the english element and returns the placeholders shown
         * until that call runs.
         */
        private String addEnglishCall(boolean isText) {
            calls.put(
                    FieldKey.ENGLISH,
                    String.format("toEnglish('{{%s}}', '{{%s}}')", "English",
                            "Prefix"));
            return englishPrefixes(isText);
        }

        /**
         * isText is passed to toHanzi and also selects the text: form of the Simplified
         * placeholder used as initial content.
         */
        private String addHanziCall(boolean isText, @NonNull Language language) {
            calls.put(
                    FieldKey.HANZI,
                    String.format("toHanzi('%s', '{{%s}}', '{{%s}}', %s)",
                            language.getLowerName(), "Traditional",
                            "Simplified", isText));
            return placeholder(isText, "Simplified");
        }

        /**
         * The containsKey checks load the HANZI and PHONETIC scripts along with meaning, without
         * overwriting a call already registered for either.
         */
        private String addMeaningCall(boolean isText, boolean isMasked,
                                      @NonNull Language language) {
            final String call = String.format("%s('%s', '{{%s}}', %s)",
                    isMasked ? "toMaskedMeaning" : "toMeaning",
                    language.getLowerName(), "Meaning", isText);
            if (!calls.containsKey(FieldKey.HANZI)) {
                calls.put(FieldKey.HANZI, null);
            }
            if (!calls.containsKey(FieldKey.PHONETIC)) {
                calls.put(FieldKey.PHONETIC, null);
            }
            calls.put(FieldKey.MEANING, call);
            return placeholder(isText, "Meaning");
        }

        /**
         * Preloads HANZI and PHONETIC the same way as addMeaningCall. isFront is passed to toNotes
         * and selects the text: placeholder.
         */
        private String addNotesCall(boolean isFront, @NonNull Language language) {
            final String call = String.format("toNotes('%s', '{{%s}}', %s)",
                    language.getLowerName(), "Notes", isFront);
            if (!calls.containsKey(FieldKey.HANZI)) {
                calls.put(FieldKey.HANZI, null);
            }
            if (!calls.containsKey(FieldKey.PHONETIC)) {
                calls.put(FieldKey.PHONETIC, null);
            }
            calls.put(FieldKey.NOTES, call);
            return placeholder(isFront, "Notes");
        }

        /**
         * Both the placeholder and the call use Pinyin or Jyutping depending on language.
         */
        private String addPhoneticCall(boolean isText, @NonNull Language language) {
            calls.put(
                    FieldKey.PHONETIC,
                    String.format("toPhonetic('%s', '{{%s}}', %s)",
                            language.getLowerName(), romanization(language), isText));
            return romanizationPlaceholder(isText, language);
        }

        /**
         * Returns null only when there are no calls and no statements. Otherwise it emits the
         * common script, then each key's script, then one line per key with a call that sets that
         * class's first element. The statements come last, all inside one script element. With
         * statements only, no script files are loaded.
         */
        String buildScript(Context context) {
            if (calls.isEmpty() && statements.isEmpty()) {
                return null;
            }
            final StringBuilder scriptConstants = new StringBuilder();
            final StringBuilder scriptCalls = new StringBuilder();
            if (!calls.isEmpty()) {
                scriptConstants.append(CardStyles.loadScript("common", context));
                scriptConstants.append('\n');
                for (Map.Entry<FieldKey, String> entry : calls.entrySet()) {
                    final FieldKey key = entry.getKey();
                    scriptConstants.append(CardStyles.loadScript(key.getCssClass(), context));
                    scriptConstants.append('\n');

                    final String content = entry.getValue();
                    // Keys without a call already had their script loaded above.
                    if (!TextHelper.isBlank(content)) {
                        scriptCalls.append(String
                                .format("var elements = document.getElementsByClassName('%s');\nif (elements.length > 0) elements[0].innerHTML=%s;\n",
                                        key.getCssClass(), content));
                    }
                }
            }
            for (final String s : statements) {
                if (TextHelper.isBlank(s)) {
                    continue;
                }
                scriptCalls.append(s);
                scriptCalls.append('\n');
            }
            return String.format("<script>\n%s%s</script>\n", scriptConstants,
                    scriptCalls);
        }
    }
}
