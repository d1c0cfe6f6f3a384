/*
 * Fills the screen with the statistics fragment, passing the starting intent's extras, such as the
 * module id, as its arguments; after a recreation the restored fragment is kept instead.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.forum.ForumStatisticsFragment;

public class ForumStatisticsActivity extends AppCompatActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState == null) {
         ForumStatisticsFragment fragment = new ForumStatisticsFragment();
         fragment.setArguments(this.getIntent().getExtras());
         this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
      }
   }
}
