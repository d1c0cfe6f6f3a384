/*
 * Robolectric tests of the forum statistics screen, reached as a user reaches it from the main
 * screen's forum card. Tests rewrite the forum data, open or reload the screen and read the
 * statistics card row by row. Reloads finish asynchronously, so checks after a refresh first wait
 * with settle.
 */
package com.wellaren.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fortnite.season.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.entity.ForumStatisticItem;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StatisticsScreenTest extends ForumTestCase {
   /** Opens the statistics screen from the account screen's Statistics row. */
   private ForumStatisticsActivity open() {
      tap(start(MainActivity.class, null), R.id.card_forum, "Statistics");
      // Clears toasts raised while opening, so later checks see only the statistics screen's own
      // toasts; one test expects none at all.
      ShadowToast.reset();
      // The tap only queued an intent, and the statistics activity is started from that intent
      // here.
      return start(ForumStatisticsActivity.class, shadowOf(this.app).getNextStartedActivity());
   }

   private static List<String> values(ForumStatisticsActivity activity) {
      ViewGroup card = activity.findViewById(R.id.card_statistics_stats);
      List<String> values = new ArrayList<>();
      // Starts at 1 because child 0 is the card's header; each later child is one figure's row.
      for (int i = 1; i < card.getChildCount(); i++) {
         values.add(((TextView) card.getChildAt(i).findViewById(R.id.row_value)).getText().toString());
      }
      return values;
   }

   @Test
   public void figuresCountedByTheForumShowGrouped() throws Exception {
      this.set("guests", "guests 1234");
      ForumStatisticsActivity statistics = open();
      assertEquals(List.of("Statistics:", "Total threads", "Total posts", "Total members", "Active members", "Total online", "Guests online"),
            texts(statistics, R.id.card_statistics_stats));
      // Total online adds the signed-in sessions to the guests, so 1,236 means two sessions beside
      // the 1,234 guests; large figures show with grouping commas.
      assertEquals(List.of("2", "3", "3", "2", "1,236", "1,234"), values(statistics));
      assertEquals(View.GONE, statistics.findViewById(R.id.empty).getVisibility());
   }

   @Test
   public void aFailureShowsTheEmptyViewAndTheForumsMessage() throws Exception {
      this.set("guests", "guests many");
      ForumStatisticsActivity statistics = open();
      assertEquals(View.VISIBLE, statistics.findViewById(R.id.empty).getVisibility());
      assertEquals(View.GONE, statistics.findViewById(R.id.card_statistics_stats).getVisibility());
      // The toast carries the forum's error message, which embeds the exception thrown when "many"
      // is parsed as a guest count.
      assertEquals("The forum's data can't be read: java.lang.NumberFormatException: For input string: \"many\"", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void noFiguresShowTheEmptyViewWithoutAToast() throws Exception {
      ForumStatisticsActivity statistics = open();
      // With an empty data file the forum answers successfully but with no figures.
      Files.write(this.data, List.of());
      shadowOf(statistics).clickMenuItem(R.id.menu_refresh);
      settle(() -> statistics.findViewById(R.id.card_statistics_stats).getVisibility() == View.GONE);
      assertEquals(View.VISIBLE, statistics.findViewById(R.id.empty).getVisibility());
      assertNull(ShadowToast.getLatestToast());
   }

   @Test
   public void longValuesAreCutAndATapToastsThemWhole() {
      ForumStatisticsActivity statistics = open();
      ForumStatisticsFragment fragment = (ForumStatisticsFragment) statistics.getSupportFragmentManager().getFragments().get(0);
      ForumStatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(this.app);
      card.items = List.of(item("12345678901234567890"), item("123456789012345678901"));
      // A() builds the header and rows that the view reads, so it must run before the card is
      // shown.
      card.A();
      CardViewNative view = statistics.findViewById(R.id.card_statistics_stats);
      view.a(card);
      // The 20-character value fits whole; the 21-character one keeps its first 19 characters plus
      // "...", 22 in all.
      assertEquals(List.of("12345678901234567890", "1234567890123456789..."), values(statistics));
      // Child 2 is the second row, the cut value, since child 0 is the header.
      view.getChildAt(2).performClick();
      assertEquals("123456789012345678901", ShadowToast.getTextOfLatestToast());
   }

   private static ForumStatisticItem item(String value) {
      ForumStatisticItem item = new ForumStatisticItem();
      item.label = "Figure";
      item.value = value;
      return item;
   }

   @Test
   public void refreshAndResult111LoadTheForumsNewFigures() throws Exception {
      ForumStatisticsActivity statistics = open();
      this.set("guests", "guests 7");
      shadowOf(statistics).clickMenuItem(R.id.menu_refresh);
      settle(() -> values(statistics).contains("7"));
      // Index 5 is the sixth row, Guests online.
      assertEquals("7", values(statistics).get(5));
      this.set("guests", "guests 8");
      // Request code 111 reloads even with result code 0, Activity.RESULT_CANCELED.
      statistics.getSupportFragmentManager().getFragments().get(0).onActivityResult(111, 0, null);
      settle(() -> values(statistics).contains("8"));
      assertEquals("8", values(statistics).get(5));
      assertEquals(1, reloadsOfTwoRefreshes(statistics, R.id.card_statistics_stats));
   }
}
