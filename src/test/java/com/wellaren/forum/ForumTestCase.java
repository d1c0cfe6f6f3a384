/*
 * Before each test, copies the shipped forum data to a temp directory, links the avatars beside
 * it, starts ForumServer on a free port and points the app's forumUrl at it; after each, stops the
 * server. The helpers edit that data, save a session into DiskUtil, start activities and pump the
 * main looper so background loads can post their results.
 */
package com.wellaren.forum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fortnite.season.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.context.ApplicationContext;

import forumserver.ForumServer;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the app against a forum server stand-in started for each test, on a copy of its shipped data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestCase {
   protected ApplicationContext app;
   protected Path data;
   protected String url;
   private HttpServer server;

   @Before
   public void startForum() throws IOException {
      // A fresh copy per test, so data edits never reach the shipped file or another test.
      this.data = Files.createTempDirectory("forum").resolve("forum-data.txt");
      Files.copy(Path.of("stubs/forumserver/forum-data.txt"), this.data);
      // The absolute target keeps the link valid from the temp directory.
      Files.createSymbolicLink(this.data.resolveSibling("avatars"), Path.of("stubs/forumserver/avatars").toAbsolutePath());
      // Port 0 takes any free port; the real one is read back for the URL.
      this.server = ForumServer.start(0, this.data);
      this.url = "http://localhost:" + this.server.getAddress().getPort() + "/";
      this.app = (ApplicationContext) RuntimeEnvironment.getApplication();
      // Set before any activity starts, since ForumStore reads forumUrl only once per account, on
      // its first request.
      this.app.appConfig.forumUrl = this.url;
   }

   @After
   public void stopForum() {
      this.server.stop(0);
   }

   /** Replaces a data line that starts with the given words, or adds it. */
   protected void set(String start, String line) throws IOException {
      List<String> lines = new ArrayList<>(Files.readAllLines(this.data));
      // Every line with that prefix goes, so set("flag signUpAllowed", "flag signUpAllowed 0")
      // swaps the flag line; the new line is appended at the end.
      lines.removeIf(l -> l.startsWith(start));
      lines.add(line);
      Files.write(this.data, lines);
   }

   protected void saveSession(String cookie) {
      var account = this.app.forumStore.getAccount(this.app.appConfig.forumModuleId);
      // Same keys the app reads for the configured module; the cookie "abc" is stored as
      // "session=abc".
      this.app.diskUtil.saveSignedInAccount(account, "member");
      this.app.diskUtil.saveSignedInCookies(account, "session=" + cookie);
   }

   protected static <T extends Activity> T start(Class<T> type, Intent intent) {
      T activity = Robolectric.buildActivity(type, intent).setup().get();
      settle(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
      return activity;
   }

   /** Runs the main looper until done is true, for five seconds at most. */
   protected static void settle(BooleanSupplier done) {
      // Each round advances the looper's clock 20 ms and sleeps 20 ms of real time for the
      // background thread; 250 rounds make the five seconds.
      for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
         try {
            Thread.sleep(20);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** The labels of a card's rows, its header's title first. */
   protected static List<String> texts(Activity activity, int card) {
      List<String> texts = new ArrayList<>();
      ViewGroup view = activity.findViewById(card);
      for (int i = 0; i < view.getChildCount(); i++) {
         // Child 0 is the header, so a guest account card reads ["Account:", "Sign in", "Sign
         // up"].
         TextView text = view.getChildAt(i).findViewById(i == 0 ? R.id.card_header_title : R.id.row_label);
         texts.add(text.getText() + (i == 0 ? ":" : ""));
      }
      return texts;
   }

   /** Taps refresh twice while the first reload runs, and counts the cards that the reloads show. */
   protected static int reloadsOfTwoRefreshes(Activity activity, int card) throws InterruptedException {
      CardViewNative view = activity.findViewById(card);
      Object before = view.getCard();
      shadowOf(activity).clickMenuItem(R.id.menu_refresh);
      shadowOf(activity).clickMenuItem(R.id.menu_refresh);
      Set<Object> cards = new HashSet<>();
      // Runs for a second after the first reload shows, so that a second one would show too.
      for (int i = 0, after = 0; i < 250 && after < 50; i++, after += cards.isEmpty() ? 0 : 1) {
         Thread.sleep(20);
         // Tasks run one at a time so every card set in between is seen, not only the last.
         while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            // Cards are compared by identity, so only a new card object counts as a reload.
            if (view.getCard() != before) {
               cards.add(view.getCard());
            }
         }
      }
      // 0 means no reload showed, 1 one, 2 a second reload.
      return cards.size();
   }

   /** Taps the row with the label. */
   protected static void tap(Activity activity, int card, String label) {
      ViewGroup view = activity.findViewById(card);
      // Index 1 skips the header; every row with that label is tapped.
      for (int i = 1; i < view.getChildCount(); i++) {
         if (label.equals(((TextView) view.getChildAt(i).findViewById(R.id.row_label)).getText().toString())) {
            view.getChildAt(i).performClick();
         }
      }
   }
}
