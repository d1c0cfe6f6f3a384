/*
 * Edits the running Application's settings from system properties before any screen starts, then
 * opens the launch intent's activity and follows a real click on its Statistics row. Each screen
 * prints as one line of its title and visible menu items in brackets, then its visible texts
 * indented one space per view level.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app under Robolectric as its manifest declares it, against the forum server that runs
 * at the settings' URL, and prints what its screens show: the account screen, then the screen that
 * its Statistics row opens. -Dtheme=DARK starts it with the dark theme, -Dsession=COOKIE with that
 * session saved as signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
   @Test
   public void start() throws Exception {
      ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
      // Without -Dtheme the colour read from resources stays.
      app.appConfig.theme.PrimaryBgColor = System.getProperty("theme", app.appConfig.theme.PrimaryBgColor);
      if (System.getProperty("session") != null) {
         Account account = app.forumStore.getAccount(app.appConfig.forumModuleId);
         // Saved under the configured module's keys, so the account screen finds a stored session;
         // -Dsession=abc saves the cookie "session=abc".
         app.diskUtil.saveSignedInAccount(account, System.getProperty("session"));
         app.diskUtil.saveSignedInCookies(account, "session=" + System.getProperty("session"));
      }
      Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      Activity main = show(intent);
      // Rows are clickable ViewGroups holding a row_label; the Statistics row's intent is recorded
      // on the application, because the fragments start screens through it.
      for (View row : main.findViewById(android.R.id.content).getTouchables()) {
         if (row instanceof ViewGroup && "Statistics".equals(((TextView) row.findViewById(com.fortnite.season.R.id.row_label)).getText().toString())) {
            row.performClick();
            intent = shadowOf(app).getNextStartedActivity();
            show(intent);
         }
      }
   }

   /** Starts the activity that the intent names, lets its loads finish and prints what it shows. */
   private static Activity show(Intent intent) throws Exception {
      Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
      // Twenty rounds of 100 ms real sleep, for the background thread, and 100 ms of looper time,
      // for posted results: about two seconds per screen.
      for (int i = 0; i < 20; i++) {
         Thread.sleep(100);
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      }
      Menu menu = shadowOf(activity).getOptionsMenu();
      StringBuilder items = new StringBuilder();
      for (int i = 0; i < menu.size(); i++) {
         // Hidden items are left out, so only the visible menu is listed.
         items.append(menu.getItem(i).isVisible() ? " [" + menu.getItem(i).getTitle() + "]" : "");
      }
      System.out.println("== " + activity.getTitle() + items);
      print(activity.findViewById(android.R.id.content), "");
      return activity;
   }

   private static void print(View view, String indent) {
      if (view.getVisibility() != View.VISIBLE) {
         return;
      }
      // An empty TextView prints nothing, since it is no ViewGroup either.
      if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
         System.out.println(indent + ((TextView) view).getText());
      } else if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + " ");
         }
      }
   }
}
