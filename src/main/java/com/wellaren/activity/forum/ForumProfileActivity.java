package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen outside this code: it opens with its title.
 */
public class ForumProfileActivity extends AppCompatActivity {
}
