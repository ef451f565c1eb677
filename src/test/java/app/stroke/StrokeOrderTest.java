package app.stroke;

import static org.junit.Assert.assertEquals;
import static com.lannora.dictroid.ui.DetailsActivityTest.find;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.lannora.dictroid.AppHost;
import com.lannora.dictroid.R;
import com.lannora.dictroid.util.UriBuilder;
import com.lannora.dictroid.word.zh.view.LockableCellView;
import com.lannora.dictroid.word.zh.view.SimpleZhWordLayout;
import com.lannora.dictroid.word.zh.view.SyllableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stroke order as the details screen offers it: its heading shows the word's characters, and a long
 * press on one animates its strokes, read from the bundled stroke index, or, for a character whose
 * strokes the free edition does not include, offers the Pro edition.
 */
@RunWith(RobolectricTestRunner.class)
public class StrokeOrderTest {

    @Test
    public void longPressAnimatesAFreeCharacterAndOffersProForALockedOne() throws Exception {
        AppHost host = new AppHost();
        host.startFromLauncher();
        host.launch(UriBuilder.createSearchIntent("豆腐", null, RuntimeEnvironment.getApplication()));
        host.settle();
        ListView results = host.top().findViewById(R.id.resultsList);
        results.performItemClick(null, results.getHeaderViewsCount(), 0);
        host.settle();
        Activity details = host.top();
        SimpleZhWordLayout word = find(details.getWindow().getDecorView(), SimpleZhWordLayout.class);
        assertEquals(2, word.getChildCount());

        // 豆: its cell becomes one that animates its strokes, and draws them once it is done
        word.getChildAt(0).performLongClick();
        host.settle();
        View cell = word.getChildAt(0);
        assertTrue(cell instanceof LockableCellView);
        Bitmap drawn = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(drawn));
        // the strokes are drawn opaque in the tone's colour (the glyph itself is drawn transparent)
        int strokePixels = 0;
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                if (Color.alpha(drawn.getPixel(x, y)) == 255) {
                    strokePixels++;
                }
            }
        }
        assertTrue("pixels of strokes: " + strokePixels, strokePixels > 40);

        // 腐 is past the free edition's strokes: the cell stays as it is, and Pro is offered
        word.getChildAt(1).performLongClick();
        ShadowLooper.idleMainLooper();
        assertTrue(word.getChildAt(1) instanceof SyllableView);
        assertTrue(AppHost.texts(details.getWindow().getDecorView()).contains(
                "The stroke order of this character comes with the Pro edition. Pro animates the strokes"
                        + " of 3000 characters, and its stroke order add-on 6000 more."));
    }
}
