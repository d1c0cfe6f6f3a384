/*
 * Reads the app's settings from resources once at startup into a shared AppConfig, then creates
 * the single forum store and disk helper that the rest of the app reaches through this object. The
 * config fields stay public and mutable, so later writes, as the tests make, change what later
 * readers see.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Intent;

import com.fortnite.season.R;
import com.wellaren.manager.ForumStore;
import com.wellaren.util.DiskUtil;

/**
 * The app's Application: its settings (res/values/settings.xml), its forum store and its disk.
 */
public class ApplicationContext extends Application {
   public AppConfig appConfig;
   public ForumStore forumStore;
   public DiskUtil diskUtil;

   public static final class AppConfig {
      /**
       * The theme object is final; its two colours are written in place.
       */
      public final Theme theme = new Theme();
      public long forumModuleId;
      public String forumUrl;
   }

   public static final class Theme {
      public String PrimaryBgColor;
      public String ActionBarBgColor;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.appConfig = new AppConfig();
      this.appConfig.theme.PrimaryBgColor = this.getString(R.string.setting_primary_bg_color);
      this.appConfig.theme.ActionBarBgColor = this.getString(R.string.setting_action_bar_bg_color);
      // The module id is an integer resource, widened here to long.
      this.appConfig.forumModuleId = this.getResources().getInteger(R.integer.setting_forum_module_id);
      this.appConfig.forumUrl = this.getString(R.string.setting_forum_url);
      this.forumStore = new ForumStore(this);
      this.diskUtil = new DiskUtil(this);
   }

   /**
    * The fragments start screens from this context, which is no activity, so each gets a new task.
    */
   @Override
   public void startActivity(Intent intent) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      super.startActivity(intent);
   }
}
