package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;

import com.lannora.dictroid.AppHost;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The eStroke link of the external links list: EStrokeActivity shows its page (the asset
 * estroke/index.html filled in for the view and the word) and has it animate the word's characters.
 */
@RunWith(RobolectricTestRunner.class)
public class EStrokeActivityTest {

    @Test
    public void eStrokeLinkShowsThePageAnimatingTheWordsCharacters() throws Exception {
        AppHost host = new AppHost();
        // the links list of 中, as the details screen opens it
        host.launch(new Intent(RuntimeEnvironment.getApplication(), ExternalLinksDialogActivity.class)
                .putExtra("wordUri", "dictroid:/cmn/word/%E4%B8%AD%1F%E4%B8%AD%1Fzhong1"));
        host.settle();
        ListView links = DetailsActivityTest.find(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        int eStroke = 0;
        while (!"eStroke Animation".equals(String.valueOf(links.getAdapter().getItem(eStroke)))) {
            eStroke++;
        }
        links.performItemClick(null, eStroke, eStroke);
        host.settle();
        assertTrue(host.top() instanceof EStrokeActivity);

        // Robolectric's WebView takes no frame from its layout: it is given its size as a device's is
        WebView page = DetailsActivityTest.find(host.top().getWindow().getDecorView(), WebView.class);
        Method sizeChanged = page.getClass().getDeclaredMethod("onSizeChanged", int.class, int.class, int.class, int.class);
        sizeChanged.setAccessible(true);
        sizeChanged.invoke(page, page.getMeasuredWidth(), page.getMeasuredHeight(), 0, 0);
        String html = new String(Base64.decode(shadowOf(page).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
        assertTrue(html, html.contains("<meta name=\"viewport\" content=\"width=320, initial-scale=1\">")
                && html.contains("<div>Simplified</div>") && html.contains("function animate(hexCodes)"));
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertEquals("javascript:animate('0x4e2d')", shadowOf(page).getLastLoadedUrl());
    }
}
