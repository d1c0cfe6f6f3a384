/*
 * Opens MainActivity against the per-test forum server and checks the account and forum cards as
 * lists of labels, header title first. Tests change the server's data or save a session before
 * opening, since the cards show only what their loads fetched; later changes need a refresh or a
 * result to appear. Rows that open screens are checked through the intents the application
 * recorded, except sign-in and sign-up, which start for a result from the activity.
 */
package com.wellaren.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortnite.season.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.entity.forum.Account;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class AccountScreenTest extends ForumTestCase {
   private MainActivity open() {
      // start returns once the progress view is gone, so both cards are filled.
      return start(MainActivity.class, null);
   }

   private Account account() {
      // The store keeps one Account per module, so this is the very object the screen's loads
      // fill.
      return this.app.forumStore.getAccount(this.app.appConfig.forumModuleId);
   }

   @Test
   public void guestSeesSignInAndSignUpThenPeopleAndStatistics() {
      MainActivity main = open();
      assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
      // texts adds the colon to the header title, so "Account:" marks the guest card.
      assertEquals(List.of("Account:", "Sign in", "Sign up"), texts(main, R.id.card_account));
      assertEquals(List.of("Forum:", "People", "Statistics"), texts(main, R.id.card_forum));
      ImageView avatar = main.findViewById(R.id.card_header_ico);
      // The default theme gives guests the light default avatar.
      assertEquals(R.drawable.default_avatar_light, shadowOf(avatar.getDrawable()).getCreatedFromResId());
   }

   @Test
   public void forumFlagsHideSignUpAndPeopleFromGuests() throws Exception {
      // Flag lines are rewritten before the screen opens, so its first config load already sees
      // them.
      this.set("flag signUpAllowed", "flag signUpAllowed 0");
      this.set("flag peopleVisibleToGuests", "flag peopleVisibleToGuests 2");
      MainActivity main = open();
      assertEquals(List.of("Account:", "Sign in"), texts(main, R.id.card_account));
      assertEquals(List.of("Forum:", "Statistics"), texts(main, R.id.card_forum));
   }

   @Test
   public void savedSessionShowsTheMemberWithAvatarAndTheirRows() throws Exception {
      // The guest flag for people is set to 0, and People still shows for the signed-in member.
      this.set("flag peopleVisibleToGuests", "flag peopleVisibleToGuests 0");
      this.saveSession("alice-session");
      MainActivity main = open();
      assertEquals(List.of("alice:", "Messages", "Conversations", "Profile", "Sign out"), texts(main, R.id.card_account));
      assertEquals(List.of("Forum:", "People", "Statistics"), texts(main, R.id.card_forum));
      ImageView avatar = main.findViewById(R.id.card_header_ico);
      // The avatar arrives after the cards, so the test waits for a drawable before checking its
      // type.
      settle(() -> avatar.getDrawable() != null);
      assertTrue(avatar.getDrawable() instanceof BitmapDrawable);
   }

   @Test
   public void disabledMessagingAndARestrictedMemberLoseTheirRows() throws Exception {
      this.set("flag messagesEnabled", "flag messagesEnabled 0");
      this.set("flag conversationsEnabled", "flag conversationsEnabled 0");
      this.saveSession("carol-session");
      // Both messaging flags are off and this session's server line is rewritten; together they
      // leave only Profile and Sign out, and People goes too.
      this.set("session carol", "session carol-session 3");
      MainActivity main = open();
      assertEquals(List.of("carol:", "Profile", "Sign out"), texts(main, R.id.card_account));
      assertEquals(List.of("Forum:", "Statistics"), texts(main, R.id.card_forum));
   }

   @Test
   public void aSessionTheForumNoLongerKnowsReadsAsGuest() {
      this.saveSession("forgotten-session");
      // The saved cookie matches no session on the server, so the user load reports not signed in
      // and the guest card shows.
      assertEquals(List.of("Account:", "Sign in", "Sign up"), texts(open(), R.id.card_account));
   }

   @Test
   public void rowsOpenTheirScreensWithTheModule() {
      this.saveSession("alice-session");
      MainActivity main = open();
      Object[][] rows = {{R.id.card_forum, "Statistics", ForumStatisticsActivity.class}, {R.id.card_forum, "People", ForumPeopleActivity.class},
            {R.id.card_account, "Messages", ForumMessageActivity.class}, {R.id.card_account, "Conversations", ForumConversationActivity.class},
            {R.id.card_account, "Profile", ForumProfileActivity.class}};
      Intent profile = null;
      for (Object[] row : rows) {
         // Each tap's intent is the next one recorded on the application, and each must carry
         // module id 1, the configured module.
         tap(main, (Integer) row[0], (String) row[1]);
         profile = shadowOf(this.app).getNextStartedActivity();
         assertEquals(((Class<?>) row[2]).getName(), profile.getComponent().getClassName());
         assertEquals(1L, profile.getLongExtra("ARG_MODULE_ID", 0));
      }
      // Only the last intent, Profile, also carries the member's name and id.
      assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
      assertEquals(1L, profile.getLongExtra("ARG_USER_ID", 0));
   }

   @Test
   public void guestRowsAskForSignInAndSignUpResults() {
      MainActivity main = open();
      tap(main, R.id.card_account, "Sign in");
      // Sign in and sign up start for a result from the activity, so they are read from the
      // activity's record with their request codes.
      assertEquals(3, shadowOf(main).getNextStartedActivityForResult().requestCode);
      tap(main, R.id.card_account, "Sign up");
      var signUp = shadowOf(main).getNextStartedActivityForResult();
      assertEquals(7, signUp.requestCode);
      assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
      assertEquals(1L, signUp.intent.getLongExtra("ARG_MODULE_ID", 0));
   }

   @Test
   public void signOutYesEndsTheSessionEverywhere() throws Exception {
      this.saveSession("alice-session");
      MainActivity main = open();
      tap(main, R.id.card_account, "Sign out");
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // Confirming signs out in the background; the wait ends when the guest header is back.
      settle(() -> texts(main, R.id.card_account).get(0).equals("Account:"));
      assertEquals(List.of("Account:", "Sign in", "Sign up"), texts(main, R.id.card_account));
      // Both saved keys are gone and the store's cookies are cleared.
      assertNull(this.app.diskUtil.loadSignedInCookies(this.account()));
      assertNull(this.app.diskUtil.loadSignedInAccount(this.account()));
      assertNull(this.app.forumStore.sessionCookies);
      // A direct request with the old cookie shows the server ended the session, not only the app.
      HttpURLConnection user = (HttpURLConnection) new URL(this.url + "user").openConnection();
      user.setRequestProperty("Cookie", "session=alice-session");
      assertEquals("{\"signedIn\":false}", new String(user.getInputStream().readAllBytes()));
   }

   @Test
   public void signOutNoChangesNothing() {
      this.saveSession("alice-session");
      MainActivity main = open();
      tap(main, R.id.card_account, "Sign out");
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      // A condition that is never true runs the looper for the full five seconds, giving a stray
      // sign-out time to show.
      settle(() -> false);
      assertEquals("alice:", texts(main, R.id.card_account).get(0));
      assertEquals("session=alice-session", this.app.diskUtil.loadSignedInCookies(this.account()));
      assertNotNull(this.account().user);
   }

   @Test
   public void refreshAndResult111ReloadTheCards() {
      MainActivity main = open();
      // Saved after the screen opened, so only the refresh's reload can pick it up.
      this.saveSession("alice-session");
      shadowOf(main).clickMenuItem(R.id.menu_refresh);
      settle(() -> texts(main, R.id.card_account).get(0).equals("alice:"));
      assertEquals("alice:", texts(main, R.id.card_account).get(0));
      this.saveSession("bob-session");
      // Clearing the loaded user and the store's cookies means the second member's header can come
      // only from a load that reads the newly saved session.
      this.account().user = null;
      this.app.forumStore.sessionCookies = null;
      // Calls the fragment's result handler directly with request code 111, which must reload the
      // cards.
      main.getSupportFragmentManager().getFragments().get(0).onActivityResult(111, 0, null);
      settle(() -> texts(main, R.id.card_account).get(0).equals("bob:"));
      assertEquals("bob:", texts(main, R.id.card_account).get(0));
   }

   @Test
   public void refreshWhileALoadRunsStartsNoSecondLoad() throws Exception {
      MainActivity main = open();
      // Two refreshes while the first load runs must show exactly one new card.
      assertEquals(1, reloadsOfTwoRefreshes(main, R.id.card_account));
   }

   @Test
   public void searchShowsWhenAllowedAndOpensTheSearchScreen() throws Exception {
      MainActivity main = open();
      // Guest search is on in the shipped data, so the item shows for guests.
      MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.menu_search);
      assertTrue(search.isVisible());
      search.expandActionView();
      ((SearchView) search.getActionView()).setQuery("tips", true);
      Intent intent = shadowOf(this.app).getNextStartedActivity();
      assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
      assertEquals("tips", intent.getStringExtra("ARG_SEARCH_QUERY"));
      assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
      assertFalse(search.isActionViewExpanded());
   }

   @Test
   public void searchHiddenFromGuestsUnlessAllowedAndShownOnceSignedIn() throws Exception {
      this.set("flag guestSearchEnabled", "flag guestSearchEnabled 0");
      MainActivity main = open();
      assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).isVisible());
      this.saveSession("alice-session");
      // Once a member is loaded, search shows even with guest search off.
      shadowOf(main).clickMenuItem(R.id.menu_refresh);
      settle(() -> texts(main, R.id.card_account).get(0).equals("alice:"));
      assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).isVisible());
   }

   @Test
   public void onlyExactlyDarkPicksTheDarkThemeAndTheBarPicksTheIcons() {
      // Exactly "DARK" gives white header and row text and the white refresh icon.
      this.app.appConfig.theme.PrimaryBgColor = "DARK";
      MainActivity main = open();
      assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.card_header_title)).getCurrentTextColor());
      assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.row_label)).getCurrentTextColor());
      assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
      // Lowercase "dark" is not the dark theme: rows turn 0xFF212121, and the light #FFEB3B bar
      // takes the black icons.
      this.app.appConfig.theme.PrimaryBgColor = "dark";
      this.app.appConfig.theme.ActionBarBgColor = "#FFEB3B";
      main = open();
      assertEquals(0xFF212121, ((TextView) main.findViewById(R.id.row_label)).getCurrentTextColor());
      assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
   }
}
