/*
 * Stores two strings per module in the private "forum_session" preferences: the signed-in account
 * value and its cookies.
 */
package com.wellaren.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.entity.forum.Account;

/**
 * Keeps each forum module's signed-in session across restarts. A null value clears what was saved.
 */
public class DiskUtil {
   private final SharedPreferences preferences;

   public DiskUtil(Context context) {
      this.preferences = context.getSharedPreferences("forum_session", Context.MODE_PRIVATE);
   }

   public void saveSignedInAccount(Account account, String value) {
      // Keys carry the module id, so module 1 uses "account_1" and "cookies_1"; commit writes
      // synchronously before returning.
      this.preferences.edit().putString("account_" + account.moduleId, value).commit();
   }

   public void saveSignedInCookies(Account account, String value) {
      this.preferences.edit().putString("cookies_" + account.moduleId, value).commit();
   }

   public String loadSignedInAccount(Account account) {
      // Null when nothing was saved for that module.
      return this.preferences.getString("account_" + account.moduleId, null);
   }

   public String loadSignedInCookies(Account account) {
      return this.preferences.getString("cookies_" + account.moduleId, null);
   }
}
