package app.dictionary;

import android.content.Context;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import app.mandarin.PinyinText;
import app.phonetic.PhoneticUtils;

import com.lannora.dictroid.ui.ColoredClickableSpan;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.UriBuilder;

import search.DictQuery;

/**
 * Makes the links from a definition to the dictionary entries it refers to.
 */
final class LinkSpanFactory {

    private LinkSpanFactory() {
    }

    /**
     * A span that opens the entry with the given hanzi and reading in the dictionary of baseUri,
     * or in the default dictionary when baseUri is null.
     */
    static ClickableSpan create(String traditional, String simplified, PinyinText pinyin,
            DictQuery.SearchType type, Uri baseUri) {
        final String phonetic = pinyin == null ? null : PhoneticUtils.toPlainText(pinyin);
        final Uri wordUri = Language.CMN.getStore().buildWordUriOrDefault(type, baseUri,
                traditional, simplified, phonetic);
        return new ColoredClickableSpan(0xFFBA68C8) {
            @Override
            public void onClick(View widget) {
                Context context = widget.getContext();
                UriBuilder.canOpenDetails(wordUri, context);
            }
        };
    }
}
