/*
 * Shows the forum module's account screen as the activity's whole content, building a fresh
 * fragment for the configured module id on first creation and on each refresh.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.ForumAccountFragment;

/**
 * The launcher: the account screen of the app's forum module.
 */
public class MainActivity extends AppCompatActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A recreated activity gets its old fragment back from the fragment manager, so adding one
      // here would put a second one in place.
      if (savedInstanceState == null) {
         this.refresh();
      }
   }

   /**
    * Puts a fresh account screen in place of the old one, so its cards load again.
    */
   public void refresh() {
      Bundle arguments = new Bundle();
      arguments.putLong("ARG_MODULE_ID", ((ApplicationContext) this.getApplicationContext()).appConfig.forumModuleId);
      ForumAccountFragment fragment = new ForumAccountFragment();
      fragment.setArguments(arguments);
      this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
   }
}
