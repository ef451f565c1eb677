/*
 * Binds optional text to a TextView and hides the view when the text is blank.
 */
package app.dict.entry;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannora.dictroid.util.TextHelper;

public abstract class EntryTextBinder {

    public static void setTextOrHide(@Nullable final CharSequence text, boolean makeLinksClickable,
                                         @NonNull final TextView textView) {
        // The link movement method is installed only once and only if the view allows clickable
        // links; passing false later does not remove it.
        if (makeLinksClickable
                && !(textView.getMovementMethod() instanceof LinkMovementMethod)
                && textView.getLinksClickable()
                ) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // GONE, so a blank field takes no layout space.
        if (TextHelper.isBlank(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }
}
