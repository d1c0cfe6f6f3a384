/*
 * Shows a forum module's account and forum options as two card lists, with a search action in the
 * options menu. The module id comes from the fragment arguments and selects the Account held by
 * the app's forumStore. That Account is read by the menu, both cards and both tasks.
 * onActivityCreated starts a LoadCardsTask, which loads the forum config and user in the
 * background. Back on the main thread it builds fresh AccountCard and ForumCard instances and
 * rebuilds the menu. Each row carries an action string that its click listener maps to an
 * activity, or to a sign-out dialog that clears the stored session and runs ClearSessionTask.
 */
package com.wellaren.forum;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.Account;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.manager.ForumStore;
import com.wellaren.util.BackgroundTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fortnite.season.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
   /**
    * View for the AccountCard; it stays empty until a LoadCardsTask finishes on the main thread.
    */
   private CardViewNative accountCard;
   protected ApplicationContext appContext;
   /**
    * Most recent load task. The refresh menu item starts a new load only when this is null or
    * FINISHED, so repeated taps during a load are ignored.
    */
   private LoadCardsTask loadTask;
   private CardViewNative forumCard;
   /**
    * Looked up once from forumStore by moduleId, and read on every card build, menu build and task
    * run. Sign-out sets its user to null in place.
    */
   private Account account;
   private SearchView searchView;
   /**
    * Reassigned on every menu build. onQueryTextSubmit collapses it, so it must already be set
    * when a query arrives.
    */
   protected MenuItem searchItem = null;
   /**
    * Read from ARG_MODULE_ID. It is passed under that same key to every activity this fragment
    * launches and to each forumStore call.
    */
   protected long moduleId;

   /**
    * setHasOptionsMenu makes onCreateOptionsMenu run for this fragment. The cast requires the
    * application object to be an ApplicationContext, or it throws ClassCastException.
    */
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setHasOptionsMenu(true);
      this.appContext = (ApplicationContext)this.getActivity().getApplicationContext();
   }

   /**
    * The theme value must equal "DARK" exactly. Any other value, including a different case,
    * inflates the light layout.
    */
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return this.appContext.appConfig.theme.PrimaryBgColor.equals("DARK")?inflater.inflate(R.layout.forum_account_dark, null):inflater.inflate(R.layout.forum_account_light, null);
   }

   /**
    * moduleId must be read before the account lookup that uses it; missing arguments throw here.
    * The card views are found through the activity, so the layout must already be attached when
    * this runs.
    */
   @Override
   public final void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");
      this.account = this.appContext.forumStore.getAccount(this.moduleId);
      this.accountCard = this.getActivity().findViewById(R.id.card_account);
      // Both cards stay GONE until the first load's onPostExecute fills and shows them.
      this.accountCard.setVisibility(View.GONE);
      this.forumCard = this.getActivity().findViewById(R.id.card_forum);
      this.forumCard.setVisibility(View.GONE);
      // Starting the load here means the cards appear only once the background fetch has returned.
      this.loadTask = new LoadCardsTask();
      this.loadTask.execute();
   }

   /**
    * Decides search visibility and icon colours, and logs any failure instead of throwing. If
    * something throws part-way, the menu stays inflated with whatever state was set before the
    * failure.
    */
   @Override
   public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      boolean searchEnabled = true;
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.forum_browse_option_menu, menu);

      try {
         MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
         this.searchItem = menu.findItem(R.id.menu_search);
         // Search is turned off only when guest search is off and the user is not signed in. For
         // example, a signed-in user with guest search off still gets search.
         if(!this.account.isGuestSearchEnabled() && !this.account.isSignedIn()) {
            searchEnabled = false;
         }

         // The host must also be a MainActivity. Any other host hides search even when the account
         // allows it.
         if(searchEnabled && this.getActivity() instanceof MainActivity) {
            this.searchItem.setVisible(true);
            this.searchView = (SearchView)this.searchItem.getActionView();

            try {
               this.searchView.setIconifiedByDefault(true);
               this.searchView.setQueryHint(this.getString(R.string.search_hint));
               // With no SearchManager the view gets no searchable info, but the query and close
               // listeners are still set below.
               SearchManager searchManager = (SearchManager)this.appContext.getSystemService(Context.SEARCH_SERVICE);
               if(searchManager != null) {
                  SearchableInfo searchableInfo = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                  this.searchView.setSearchableInfo(searchableInfo);
               }

               this.searchView.setOnQueryTextListener(this);
               this.searchView.setOnCloseListener(this);
            } catch (Exception e) {
               ErrorLogger.log(e);
            }

            // Light icons on a dark action bar, dark icons otherwise
            if(ColorUtils.getContrastColor(Color.parseColor(this.appContext.appConfig.theme.ActionBarBgColor)) == Color.WHITE) {
               refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
               this.searchItem.setIcon(R.drawable.ic_search_white_24dp);
               return;
            }

            refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
            this.searchItem.setIcon(R.drawable.ic_search_black_24dp);
            return;
         }

         // Reached when search is disabled or the host is not a MainActivity; the refresh icon is
         // then left as inflated.
         this.searchItem.setVisible(false);
         return;
      } catch (Exception e) {
         ErrorLogger.log(e);
      }
   }

   @Override
   public final boolean onOptionsItemSelected(MenuItem item) {
      // A refresh tap while a load is still running is ignored. Either way the super call runs, so
      // the item is not marked as consumed here.
      if(item.getItemId() == R.id.menu_refresh && (this.loadTask == null || this.loadTask.status == BackgroundTask.Status.FINISHED)) {
         this.loadTask = new LoadCardsTask();
         this.loadTask.execute();
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only request code 111 reloads the cards; every other result leaves them as they are.
      if(requestCode == 111) {
         this.loadTask = new LoadCardsTask();
         this.loadTask.execute();
      }

   }

   @Override
   public final boolean onClose() {
      return false;
   }

   @Override
   public final boolean onQueryTextChange(String newText) {
      return false;
   }

   @Override
   public final boolean onQueryTextSubmit(String query) {
      Intent intent = new Intent(this.appContext, ForumSearchActivity.class);
      intent.putExtra("ARG_MODULE_ID", this.moduleId);
      intent.putExtra("ARG_SEARCH_QUERY", query);
      this.appContext.startActivity(intent);
      this.searchItem.collapseActionView();
      return true;
   }

   /**
    * A view animation does not change visibility on its own, so the bar would be drawn again once
    * the fade ends. This listener sets it to GONE when the animation ends.
    */
   final class ProgressHideListener implements Animation.AnimationListener {
      private ProgressBar progressBar;

      public ProgressHideListener(ProgressBar progressBar) {
         this.progressBar = progressBar;
      }

      @Override
      public final void onAnimationEnd(Animation animation) {
         this.progressBar.setVisibility(View.GONE);
      }

      @Override
      public final void onAnimationRepeat(Animation animation) {
      }

      @Override
      public final void onAnimationStart(Animation animation) {
      }
   }

   /**
    * List card for forum-wide entries: People when allowed, then Statistics in every case.
    */
   public final class ForumCard extends it.gmariotti.cardslib.library.prototypes.a_2 {
      private List<it.gmariotti.cardslib.library.prototypes.a_2.c> items;

      public ForumCard(Context context) {
         super(context);
      }

      /**
       * Fills one row from a ForumItem. The cast holds because c() adds only ForumItems. The value
       * text is never assigned in c(), so that column stays empty. The icon tint is a fixed blue
       * at alpha 200 of 255.
       */
      @Override
      public final View a(it.gmariotti.cardslib.library.prototypes.a_2.c listObject, View view) {
         TextView labelView = view.findViewById(R.id.row_label);
         TextView valueView = view.findViewById(R.id.row_value);
         ImageView iconView = view.findViewById(android.support.v4.R.id.icon);
         ForumAccountFragment.ForumCard.ForumItem item = (ForumAccountFragment.ForumCard.ForumItem)listObject;
         labelView.setText(item.title);
         valueView.setText(item.value);
         iconView.setImageResource(item.iconRes);
         iconView.setColorFilter(Color.argb(200, 60, 178, 239));
         return view;
      }

      /**
       * The header gets the forum string as its title. Its iconUrl is never set here, so
       * ForumCardHeader.a hides the header icon.
       */
      @Override
      protected final it.gmariotti.cardslib.library.a.i a() {
         ForumCard.ForumCardHeader header = new ForumCard.ForumCardHeader(this.m());
         header.a(ForumAccountFragment.this.getString(R.string.forum));
         return header;
      }

      @Override
      protected final void b() {
         this.a(false);
      }

      /**
       * Builds a new list on each call, so repeated builds never duplicate rows. For example, with
       * no forum config loaded the card holds only Statistics.
       */
      @Override
      protected final List<it.gmariotti.cardslib.library.prototypes.a_2.c> c() {
         this.items = new ArrayList<>();
         Account forumAccount = ForumAccountFragment.this.account;
         // People needs a loaded forum config and an unrestricted account, then either the guest
         // flag "1" or a sign-in. With no config, People is never shown.
         // People is shown when the forum allows it for guests or the user is signed in
         boolean showPeople = forumAccount.forumConfig != null && !forumAccount.isRestricted() && (forumAccount.forumConfig.peopleVisibleToGuests != null && forumAccount.forumConfig.peopleVisibleToGuests.equals("1") || forumAccount.isSignedIn());

         if(showPeople) {
            ForumCard.ForumItem peopleItem = new ForumCard.ForumItem(this);
            peopleItem.title = ForumAccountFragment.this.getString(R.string.people);
            peopleItem.action = "PEOPLE";
            peopleItem.iconRes = R.drawable.ic_group_grey600_48dp;
            this.items.add(peopleItem);
         }

         ForumCard.ForumItem statisticsItem = new ForumCard.ForumItem(this);
         statisticsItem.title = ForumAccountFragment.this.getString(R.string.statistics);
         statisticsItem.action = "STATISTICS";
         statisticsItem.iconRes = R.drawable.ic_view_list_grey600_18dp;
         this.items.add(statisticsItem);
         return this.items;
      }

      /**
       * Row layout follows the same "DARK" theme test as the fragment layout.
       */
      @Override
      public final int d() {
         return ForumAccountFragment.this.appContext.appConfig.theme.PrimaryBgColor.equals("DARK")?R.layout.forum_account_cardwithlist_item_dark:R.layout.forum_account_cardwithlist_item_light;
      }

      public final class ForumCardHeader extends it.gmariotti.cardslib.library.a.i {
         /**
          * When null or empty, the header icon view is set to GONE rather than loaded.
          */
         public String iconUrl;

         public ForumCardHeader(Context context) {
            super(context, R.layout.forum_account_cardwithlist_header_main);
         }

         /**
          * Every view lookup is null-checked, so a layout without the icon or title still binds.
          * An exception while setting up the image is logged and the title is still set. The early
          * return in the dark branch only skips the light colour.
          */
         @Override
         public final void a(View view) {
            if(view != null) {
               SimpleDraweeView headerIcon = view.findViewById(R.id.card_header_ico);
               if(headerIcon != null) {
                  if(!TextUtils.isEmpty(this.iconUrl)) {
                     try {
                        com.facebook.drawee.c.b_2 builder = com.facebook.drawee.a.a.b_2.a().a(ImageRequestBuilder.a(Uri.parse(this.iconUrl)).a());
                        builder.d_3 = false;
                        headerIcon.setController(builder.a(headerIcon.getController()).c());
                     } catch (Exception e) {
                        ErrorLogger.log(e);
                     }
                  } else {
                     headerIcon.setVisibility(View.GONE);
                  }
               }

               TextView titleView = view.findViewById(R.id.card_header_title);
               if(titleView != null) {
                  titleView.setText(this.A);
                  if(ForumAccountFragment.this.appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                     titleView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
                     return;
                  }

                  titleView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
               }
            }

         }
      }

      /**
       * The action string chosen in c() decides where a click goes. This listener handles only
       * STATISTICS and PEOPLE, and any other action does nothing.
       */
      public final class ForumItem extends it.gmariotti.cardslib.library.prototypes.a_2.a_3 {
         public String title;
         public String value;
         public int iconRes;
         public String action;

         public ForumItem(it.gmariotti.cardslib.library.a.b_2 parentCard) {
            super(parentCard);
            this.a(new it.gmariotti.cardslib.library.prototypes.a_2.d() {
               @Override
               public final void a(it.gmariotti.cardslib.library.prototypes.a_2.c listObject) {
                  ForumAccountFragment.ForumCard.ForumItem clickedItem = (ForumAccountFragment.ForumCard.ForumItem)listObject;
                  Intent intent;
                  if(clickedItem.action.equals("STATISTICS")) {
                     intent = new Intent(ForumAccountFragment.this.appContext, ForumStatisticsActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     ForumAccountFragment.this.appContext.startActivity(intent);
                  } else if(clickedItem.action.equals("PEOPLE")) {
                     intent = new Intent(ForumAccountFragment.this.appContext, ForumPeopleActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     ForumAccountFragment.this.appContext.startActivity(intent);
                  }

               }
            });
         }
      }
   }

   /**
    * List card for account entries. Which rows it shows depends on sign-in state and the forum
    * config flags.
    */
   public final class AccountCard extends it.gmariotti.cardslib.library.prototypes.a_2 {
      private List<it.gmariotti.cardslib.library.prototypes.a_2.c> items;

      public AccountCard(Context context) {
         super(context);
      }

      @Override
      public final View a(it.gmariotti.cardslib.library.prototypes.a_2.c listObject, View view) {
         TextView labelView = view.findViewById(R.id.row_label);
         TextView valueView = view.findViewById(R.id.row_value);
         ImageView iconView = view.findViewById(android.support.v4.R.id.icon);
         ForumAccountFragment.AccountCard.AccountItem item = (ForumAccountFragment.AccountCard.AccountItem)listObject;
         labelView.setText(item.title);
         valueView.setText(item.value);
         iconView.setImageResource(item.iconRes);
         iconView.setColorFilter(Color.argb(200, 60, 178, 239));
         return view;
      }

      /**
       * The header shows the user name and avatar only when signed in with a non-empty name.
       * Otherwise it shows the account string, avatarUrl stays null, and the header falls back to
       * the theme's default avatar.
       */
      @Override
      protected final it.gmariotti.cardslib.library.a.i a() {
         ForumAccountFragment.AccountCard.AccountCardHeader header = new ForumAccountFragment.AccountCard.AccountCardHeader(this.m());
         if(ForumAccountFragment.this.account.isSignedIn() && !TextUtils.isEmpty(ForumAccountFragment.this.account.user.userName)) {
            header.a(ForumAccountFragment.this.account.user.userName);
            header.avatarUrl = ForumAccountFragment.this.account.user.avatarUrl;
         } else {
            header.a(ForumAccountFragment.this.getString(R.string.account));
         }

         return header;
      }

      @Override
      protected final void b() {
         this.a(false);
      }

      /**
       * Row order is fixed by the sequence below. Signed out with signUpAllowed "1" gives Sign in,
       * Sign up. Signed in with messages and conversations enabled gives Messages, Conversations,
       * Profile, Sign out. Signed in with neither gives Profile, Sign out.
       */
      @Override
      protected final List<it.gmariotti.cardslib.library.prototypes.a_2.c> c() {
         this.items = new ArrayList<>();
         AccountCard.AccountItem item;
         if(!ForumAccountFragment.this.account.isSignedIn()) {
            item = new AccountCard.AccountItem(this);
            item.title = ForumAccountFragment.this.getString(R.string.sign_in);
            item.action = "SIGNIN";
            item.iconRes = R.drawable.ic_person_grey600_18dp;
            this.items.add(item);
         }

         boolean showSignUp;
         if(!ForumAccountFragment.this.account.isSignedIn()) {
            Account forumAccount = ForumAccountFragment.this.account;
            // Sign-up shows only when a config is loaded and its flag is exactly "1". A null
            // config, a null flag or any other value hides it.
            showSignUp = forumAccount.forumConfig != null && forumAccount.forumConfig.signUpAllowed != null && forumAccount.forumConfig.signUpAllowed.equals("1");
         } else {
            showSignUp = false;
         }

         if(showSignUp) {
            AccountCard.AccountItem signUpItem = new AccountCard.AccountItem(this);
            signUpItem.title = ForumAccountFragment.this.getString(R.string.sign_up);
            signUpItem.action = "SIGNUP";
            signUpItem.iconRes = R.drawable.ic_person_grey600_18dp;
            this.items.add(signUpItem);
         }

         // Messages need both a sign-in and the account's message flag. Conversations below follow
         // the same rule with their own flag.
         if(ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.isMessageEnabled()) {
            AccountCard.AccountItem messageItem = new AccountItem(this);
            messageItem.title = ForumAccountFragment.this.getString(R.string.messages);
            messageItem.action = "MESSAGE";
            messageItem.iconRes = R.drawable.ic_message_grey600_18dp;
            this.items.add(messageItem);
         }

         if(ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.isConversationEnabled()) {
            item = new AccountItem(this);
            item.title = ForumAccountFragment.this.getString(R.string.conversations);
            item.action = "CONVERSATION";
            item.iconRes = R.drawable.ic_message_grey600_18dp;
            this.items.add(item);
         }

         if(ForumAccountFragment.this.account.isSignedIn()) {
            item = new AccountItem(this);
            item.title = ForumAccountFragment.this.getString(R.string.profile);
            item.action = "PROFILE";
            item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
            this.items.add(item);
         }

         if(ForumAccountFragment.this.account.isSignedIn()) {
            item = new AccountItem(this);
            item.title = ForumAccountFragment.this.getString(R.string.sign_out);
            item.action = "SIGNOUT";
            item.iconRes = R.drawable.ic_person_grey600_18dp;
            this.items.add(item);
         }

         return this.items;
      }

      @Override
      public final int d() {
         return ForumAccountFragment.this.appContext.appConfig.theme.PrimaryBgColor.equals("DARK")?R.layout.forum_account_cardwithlist_item_dark:R.layout.forum_account_cardwithlist_item_light;
      }

      public final class AccountCardHeader extends it.gmariotti.cardslib.library.a.i {
         /**
          * When empty, a bundled default avatar is used, chosen by the dark or light theme.
          */
         public String avatarUrl;

         public AccountCardHeader(Context context) {
            super(context, R.layout.forum_account_cardwithlist_header_main);
         }

         /**
          * Builds an image controller for either the remote avatar or a theme-specific default
          * drawable. Any exception is logged and the title is still bound.
          */
         @Override
         public final void a(View view) {
            if(view != null) {
               SimpleDraweeView headerIcon = view.findViewById(R.id.card_header_ico);
               if(headerIcon != null) {
                  try {
                     boolean noAvatar = TextUtils.isEmpty(this.avatarUrl);
                     com.facebook.drawee.c.b_2 builder;
                     if(noAvatar) {
                        // Fall back to the theme's default avatar
                        if(ForumAccountFragment.this.appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                           builder = com.facebook.drawee.a.a.b_2.a().a(ImageRequestBuilder.a(com.facebook.common.util.e.a(R.drawable.default_avatar_dark)).a());
                           builder.d_3 = false;
                           headerIcon.setController(builder.a(headerIcon.getController()).c());
                        } else {
                           builder = com.facebook.drawee.a.a.b_2.a().a(ImageRequestBuilder.a(com.facebook.common.util.e.a(R.drawable.default_avatar_light)).a());
                           builder.d_3 = false;
                           headerIcon.setController(builder.a(headerIcon.getController()).c());
                        }
                     } else {
                        builder = com.facebook.drawee.a.a.b_2.a().a(ImageRequestBuilder.a(Uri.parse(this.avatarUrl)).a());
                        builder.d_3 = false;
                        headerIcon.setController(builder.a(headerIcon.getController()).c());
                     }
                  } catch (Exception e) {
                     ErrorLogger.log(e);
                  }
               }

               TextView titleView = view.findViewById(R.id.card_header_title);
               if(titleView != null) {
                  titleView.setText(this.A);
                  if(ForumAccountFragment.this.appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                     titleView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
                     return;
                  }

                  titleView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
               }
            }

         }
      }

      /**
       * Click dispatch is done by comparing the item's action string against each known action in
       * turn.
       */
      public final class AccountItem extends it.gmariotti.cardslib.library.prototypes.a_2.a_3 {
         public String title;
         public String value;
         public int iconRes;
         public String action;

         public AccountItem(it.gmariotti.cardslib.library.a.b_2 parentCard) {
            super(parentCard);
            this.a(new it.gmariotti.cardslib.library.prototypes.a_2.d() {
               @Override
               public final void a(it.gmariotti.cardslib.library.prototypes.a_2.c listObject) {
                  Intent intent;
                  AccountCard.AccountItem clickedItem = (AccountCard.AccountItem)listObject;
                  if(clickedItem.action.equals("MESSAGE")) {
                     intent = new Intent(ForumAccountFragment.this.appContext, ForumMessageActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     ForumAccountFragment.this.appContext.startActivity(intent);
                  } else if(clickedItem.action.equals("CONVERSATION")) {
                     intent = new Intent(ForumAccountFragment.this.appContext, ForumConversationActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     ForumAccountFragment.this.appContext.startActivity(intent);
                  } else if(clickedItem.action.equals("SETTINGS")) {
                     intent = new Intent(ForumAccountFragment.this.appContext, ForumSettingsActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     ForumAccountFragment.this.appContext.startActivity(intent);
                  } else if(clickedItem.action.equals("PEOPLE")) {
                     intent = new Intent(ForumAccountFragment.this.appContext, ForumPeopleActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     ForumAccountFragment.this.appContext.startActivity(intent);
                  } else if(clickedItem.action.equals("PROFILE")) {
                     // Sign-in is checked again at click time, because account.user may have been
                     // cleared after the rows were built and the user fields below would otherwise
                     // be read from null.
                     if(ForumAccountFragment.this.account.isSignedIn()) {
                        intent = new Intent(ForumAccountFragment.this.appContext, ForumProfileActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                        intent.putExtra("ARG_USER_NAME", ForumAccountFragment.this.account.user.userName);
                        intent.putExtra("ARG_USER_ID", ForumAccountFragment.this.account.user.userId);
                        ForumAccountFragment.this.appContext.startActivity(intent);
                     }
                  } else if(clickedItem.action.equals("SIGNIN")) {
                     intent = new Intent(ForumAccountFragment.this.appContext, ForumSignInActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     // Started through the host activity with request code 3, so the result goes
                     // to that activity's onActivityResult, not to this fragment's.
                     ForumAccountFragment.this.getActivity().startActivityForResult(intent, 3);
                  } else if(clickedItem.action.equals("SIGNUP")) {
                     intent = new Intent(ForumAccountFragment.this.appContext, ForumSignUpActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     // Same pattern as sign-in, with request code 7.
                     ForumAccountFragment.this.getActivity().startActivityForResult(intent, 7);
                  } else if(clickedItem.action.equals("SIGNOUT")) {
                     (new AlertDialog.Builder(ForumAccountFragment.this.getActivity())).setIcon(android.R.drawable.ic_dialog_alert).setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt)).setPositiveButton(ForumAccountFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                           // Forget the signed-in user and clear the stored account and cookies
                           ForumAccountFragment.this.account.user = null;
                           // Clearing the user before these saves means the refresh below already
                           // sees a signed-out account.
                           ForumAccountFragment.this.appContext.diskUtil.saveSignedInAccount(ForumAccountFragment.this.account, null);
                           ForumAccountFragment.this.appContext.diskUtil.saveSignedInCookies(ForumAccountFragment.this.account, null);
                           // The store sign-out runs in the background. The refresh on the next
                           // line does not wait for it.
                           ClearSessionTask clearTask = new ClearSessionTask();
                           clearTask.execute();
                           ((MainActivity)ForumAccountFragment.this.getActivity()).refresh();
                        }
                     }).setNegativeButton(ForumAccountFragment.this.getString(R.string.no), null).show();
                  }

               }
            });
         }
      }
   }

   /**
    * Signs the module out through forumStore and then nulls the store's session account and
    * cookies. The session fields are cleared whatever signOut returns.
    */
   private final class ClearSessionTask extends BackgroundTask {
      private boolean signedOut;

      @Override
      protected final void onPostExecute(Object result) {
         // The only work after completion is the isAdded check. An exception there is logged and
         // swallowed.
         try {
            if(!ForumAccountFragment.this.isAdded()) {
               return;
            }
         } catch (Exception e) {
            ErrorLogger.log(e);
            return;
         }

      }

      @Override
      protected final void onPreExecute() {
      }

      @Override
      protected final Object doInBackground() {
         // Runs off the main thread. Its result is kept in signedOut.
         this.signedOut = ForumAccountFragment.this.appContext.forumStore.signOut(ForumAccountFragment.this.moduleId);
         ForumStore store = ForumAccountFragment.this.appContext.forumStore;
         store.sessionAccount = null;
         store.sessionCookies = null;
         return null;
      }

      @Override
      protected final void onCancelled() {
      }
   }

   /**
    * Refreshes the account in the background, then rebuilds and shows both cards.
    */
   private final class LoadCardsTask extends BackgroundTask {
      @Override
      protected final void onPreExecute() {
         try {
            ForumAccountFragment.this.getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
         } catch (Exception e) {
            ErrorLogger.log(e);
         }
      }

      @Override
      protected final void onPostExecute(Object result) {
         if(ForumAccountFragment.this.isAdded()) {
            ForumAccountFragment.AccountCard newAccountCard = ForumAccountFragment.this.new AccountCard(ForumAccountFragment.this.appContext);
            newAccountCard.A();
            // The first load attaches the card with setCard. Later loads hand the new card to the
            // existing view's a method.
            if(ForumAccountFragment.this.accountCard.getCard() == null) {
               ForumAccountFragment.this.accountCard.setCard(newAccountCard);
            } else {
               ForumAccountFragment.this.accountCard.a(newAccountCard);
            }

            ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);
            ForumAccountFragment.ForumCard newForumCard = ForumAccountFragment.this.new ForumCard(ForumAccountFragment.this.appContext);
            newForumCard.A();
            if(ForumAccountFragment.this.forumCard.getCard() == null) {
               ForumAccountFragment.this.forumCard.setCard(newForumCard);
            } else {
               ForumAccountFragment.this.forumCard.a(newForumCard);
            }

            ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);
            // The menu was built before the account loaded, so its search item is decided again.
            ForumAccountFragment.this.getActivity().invalidateOptionsMenu();

            // Fade out the progress indicator
            try {
               // Skips the fade when the view is gone, leaving the progress bar as it is.
               if(ForumAccountFragment.this.getView() != null) {
                  ProgressBar progressBar = ForumAccountFragment.this.getView().findViewById(R.id.progress);
                  Animation fadeOut = AnimationUtils.loadAnimation(ForumAccountFragment.this.getActivity(), R.anim.fade_out_fast);
                  ForumAccountFragment.ProgressHideListener hideListener = ForumAccountFragment.this.new ProgressHideListener(progressBar);
                  fadeOut.setAnimationListener(hideListener);
                  progressBar.startAnimation(fadeOut);
               }

            } catch (Exception e) {
               ErrorLogger.log(e);
            }
         }
      }

      /**
       * Returns false on the first exception and skips the remaining steps. For example, if
       * loading the config throws, the user is not loaded. Config and user are each fetched only
       * while null, so a refresh does not re-fetch a user that is already loaded.
       */
      private Boolean fetchAccount() {
         try {
            if(ForumAccountFragment.this.account.forumConfig == null) {
               ForumAccountFragment.this.appContext.forumStore.loadForumConfig(ForumAccountFragment.this.moduleId);
            }

            if(ForumAccountFragment.this.account.user == null) {
               // Restore a saved session before loading the user
               if(!ForumAccountFragment.this.appContext.forumStore.hasSession()) {
                  String savedAccount = ForumAccountFragment.this.appContext.diskUtil.loadSignedInAccount(ForumAccountFragment.this.account);
                  String savedCookies = ForumAccountFragment.this.appContext.diskUtil.loadSignedInCookies(ForumAccountFragment.this.account);
                  ForumAccountFragment.this.appContext.forumStore.restoreSession(savedAccount, savedCookies);
               }

               ForumAccountFragment.this.appContext.forumStore.loadUser(ForumAccountFragment.this.moduleId);
            }
         } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
         }

         return true;
      }

      @Override
      protected final Object doInBackground() {
         return this.fetchAccount();
      }

      @Override
      protected final void onCancelled() {
      }
   }
}
