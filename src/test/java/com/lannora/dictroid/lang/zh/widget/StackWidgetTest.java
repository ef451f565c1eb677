/*
 * Tests the word-stack widget against a user list built before each test from two tagged words.
 * One test plays the launcher: it creates a widget, runs the configure activity, picks the first
 * list in the chooser dialog and checks the result, then binds the widget's collection and renders
 * each card to check that its image has a width. Other tests check that configuring without a
 * widget id is cancelled, that a widget with no list gives an empty collection and the
 * configuration prompt, and that star and unstar broadcasts to the provider change the same word
 * store the setup filled.
 */
package com.lannora.dictroid.lang.zh.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.StackView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dict.entry.Meaning;
import app.dict.words.Word;
import app.mandarin.MandarinLanguage;
import app.tags.UserWordStore;

import com.brisavik.dict.TestApp;
import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.Language;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The word-stack home-screen widget: the launcher places it and opens its configuration, the user
 * picks one of their word lists, and the widget's collection service fills its cards from that
 * list, each card an image of the word drawn by the widget's image provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StackWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * Set before each test from the loaded Mandarin context; the star test polls it to see a
     * broadcast take effect.
     */
    private UserWordStore lists;

    @Before
    public void aListOfTwoWords() {
        TestApp.firstRun();
        lists = AppContext.requestLangContext(Language.CMN, 10000L, app).getLangContextValue().getUserWords();
        // Both words get the custom tag class, so that list holds exactly these two and the
        // collection below counts 2.
        lists.addCustomTagging(word("你好", "你好", "ni3 hao3"), Meaning.parse("hello", null), "class");
        lists.addCustomTagging(word("老師", "老师", "lao3 shi1"), Meaning.parse("teacher", null), "class");
    }

    private static Word word(String trad, String simp, String pinyin) {
        return MandarinLanguage.getInstance().createEntry(trad, simp, pinyin);
    }

    /** The collection of the widget, as the launcher binds it through the widget's service. */
    private RemoteViewsService.RemoteViewsFactory collection(int id) {
        // The widget id extra tells the service which widget's list to serve.
        final Intent intent = new Intent(app, StackWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        final RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(StackWidgetService.class, intent).create().get().onGetViewFactory(intent);
        // onCreate then onDataSetChanged is the order a host calls them in; count and views are
        // read only after the data has loaded.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    @Test
    public void theWidgetShowsTheChosenListsWords() throws Exception {
        final int id = shadowOf(widgets).createWidget(StackWidgetProvider.class, R.layout.wordstack_widget_layout);
        final ActivityController<? extends Activity> configure = TestApp.start(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        final StackWidgetPreferenceActivity activity = (StackWidgetPreferenceActivity) configure.get();
        // The configure screen is a PreferenceFragment in the content frame, and its first
        // preference opens the list chooser.
        final Preference chooseList = ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen().getPreference(0);
        chooseList.getOnPreferenceClickListener().onPreferenceClick(chooseList);
        // Idling lets the chooser dialog show before it is looked up.
        ShadowLooper.idleMainLooper();
        final RecyclerView userLists = ShadowDialog.getLatestDialog().findViewById(R.id.tag_list);
        // Clicking the first row picks the class list, as the summary check below confirms.
        userLists.getChildAt(0).performClick();
        assertEquals("class", chooseList.getSummary());
        // The configure activity must return OK with the same widget id, which Android needs in
        // order to keep a widget that has a configuration step.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The configure activity is ended before the collection is bound.
        configure.pause().stop().destroy();

        final RemoteViewsService.RemoteViewsFactory cards = collection(id);
        assertEquals(2, cards.getCount());
        for (int i = 0; i < 2; i++) {
            // Each RemoteViews is inflated into a StackView parent, as the launcher would, and the
            // card's image is read from the inflated view.
            final View card = cards.getViewAt(i).apply(app, new StackView(app));
            final BitmapDrawable image = (BitmapDrawable) ((ImageView) card.findViewById(R.id.star_image)).getDrawable();
            // A width above zero shows that a bitmap was drawn for the card.
            assertTrue(image.getBitmap().getWidth() > 0);
        }
        cards.onDestroy();
    }

    @Test
    public void theConfigurationNeedsAWidget() throws Exception {
        // Without EXTRA_APPWIDGET_ID the configure screen finishes at once and reports CANCELED.
        final Activity activity = TestApp.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aWidgetWithoutAListAsksForOne() {
        final int id = shadowOf(widgets).createWidget(StackWidgetProvider.class, R.layout.wordstack_widget_layout);
        // With no list chosen the collection is empty and the widget's empty view shows the
        // configuration prompt.
        assertEquals(0, collection(id).getCount());
        final TextView message = shadowOf(widgets).getViewFor(id).findViewById(R.id.emptyView);
        assertEquals(app.getString(R.string.widget_config_required), message.getText().toString());
    }

    @Test
    public void aCardsStarButtonStarsItsWord() {
        final ContentProvider provider = app.getContentResolver()
                .acquireContentProviderClient("com.lannora.hanping.app.lite.provider").getLocalContentProvider();
        // the widget's process calls its own provider, so Android names this app as the caller
        shadowOf(provider).setCallingPackage(app.getPackageName());
        // The uri path holds traditional, simplified and pinyin, the same three parts word()
        // builds below, so the star applies to that word.
        final Intent star = new Intent("ACTION_STAR", Uri.parse("dictroid:/cmn/word/老師%1F老师%1Flao3%20shi1"))
                .setClass(app, StackWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3);
        app.sendBroadcast(star);
        // The store is polled through waitFor, since the star may land after sendBroadcast
        // returns.
        TestApp.waitFor(() -> lists.isStarred(word("老師", "老师", "lao3 shi1")));
        assertEquals("Starred: 老师", ShadowToast.getTextOfLatestToast());

        // The same intent with its action changed to ACTION_UNSTAR takes the star off again.
        app.sendBroadcast(new Intent(star).setAction("ACTION_UNSTAR"));
        TestApp.waitFor(() -> !lists.isStarred(word("老師", "老师", "lao3 shi1")));
    }
}
