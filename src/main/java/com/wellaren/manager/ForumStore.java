/*
 * Talks to a forum over HTTP: every call goes through request, which builds the URL from the
 * module's Account details, sends the session cookies and parses the reply as JSON. Replies are
 * written into the per-module Account objects or returned as a ServiceResult, and one session
 * serves all modules.
 */
package com.wellaren.manager;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.result.ServiceResult;
import com.wellaren.entity.forum.Account;
import com.wellaren.entity.forum.ForumStatistics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's client of its forums: JSON over HTTP to each module's URL, with the session's cookies.
 */
public class ForumStore {
   /**
    * One session for the whole store, not per module: the cookies go out with every request to any
    * module.
    */
   public String sessionAccount;
   public String sessionCookies;
   private final ApplicationContext appContext;
   private final Map<Long, Account> accounts = new HashMap<>();

   public ForumStore(ApplicationContext appContext) {
      this.appContext = appContext;
   }

   public synchronized Account getAccount(long moduleId) {
      // Creates the Account once per module id and hands back the same object afterwards, so parts
      // loaded by one call stay for later ones.
      return this.accounts.computeIfAbsent(moduleId, Account::new);
   }

   public void loadAccount(long moduleId) {
      // No request is made; the URL is the app config's forumUrl as it stands at this moment.
      Account.Details details = new Account.Details();
      details.url = this.appContext.appConfig.forumUrl;
      this.getAccount(moduleId).details = details;
   }

   public void loadForumConfig(long moduleId) throws IOException, JSONException {
      JSONObject json = this.request(moduleId, "GET", "config");
      Account.ForumConfig config = new Account.ForumConfig();
      // A flag missing from the reply stays null, which the Account checks read as off.
      config.signUpAllowed = json.optString("signUpAllowed", null);
      config.peopleVisibleToGuests = json.optString("peopleVisibleToGuests", null);
      config.guestSearchEnabled = json.optString("guestSearchEnabled", null);
      config.messagesEnabled = json.optString("messagesEnabled", null);
      config.conversationsEnabled = json.optString("conversationsEnabled", null);
      this.getAccount(moduleId).forumConfig = config;
   }

   public boolean hasSession() {
      return this.sessionCookies != null;
   }

   public void restoreSession(String savedAccount, String savedCookies) {
      this.sessionAccount = savedAccount;
      this.sessionCookies = savedCookies;
   }

   /**
    * Loads the session's user; none when there is no session or the forum doesn't know it.
    */
   public void loadUser(long moduleId) throws IOException, JSONException {
      Account account = this.getAccount(moduleId);
      // Without a session no request is sent and the account reads as a guest.
      JSONObject json = this.hasSession() ? this.request(moduleId, "GET", "user") : null;
      if (json == null || !json.optBoolean("signedIn")) {
         account.user = null;
         return;
      }
      // A signed-in reply missing user, userId or userName throws JSONException before the
      // assignment below, so the account keeps its earlier user.
      JSONObject data = json.getJSONObject("user");
      Account.User user = new Account.User();
      user.userId = data.getLong("userId");
      user.userName = data.getString("userName");
      user.avatarUrl = data.optString("avatarUrl", null);
      user.restricted = data.optBoolean("restricted");
      account.user = user;
   }

   public boolean signOut(long moduleId) {
      try {
         // Any failure, or a reply without success true, gives false; no local session state is
         // cleared here.
         return this.request(moduleId, "POST", "signout").optBoolean("success");
      } catch (IOException | JSONException e) {
         return false;
      }
   }

   public ServiceResult<ForumStatistics> fetchStatistics(long moduleId) throws IOException, JSONException {
      JSONObject json = this.request(moduleId, "GET", "statistics");
      ServiceResult<ForumStatistics> result = new ServiceResult<>();
      result.success = json.optBoolean("success");
      result.message = json.optString("message", null);
      JSONObject data = json.optJSONObject("data");
      if (data != null) {
         result.data = new ForumStatistics();
         result.data.totalThreads = figure(data, "totalThreads");
         result.data.totalPosts = figure(data, "totalPosts");
         result.data.totalMembers = figure(data, "totalMembers");
         result.data.activeMembers = figure(data, "activeMembers");
         result.data.totalOnline = figure(data, "totalOnline");
         result.data.guestOnline = figure(data, "guestOnline");
      }
      return result;
   }

   private static Long figure(JSONObject data, String name) {
      // isNull is true for a missing name and for JSON null, so {"totalPosts":42} gives totalPosts
      // 42 and totalThreads null.
      return data.isNull(name) ? null : data.optLong(name);
   }

   private JSONObject request(long moduleId, String method, String path) throws IOException, JSONException {
      Account account = this.getAccount(moduleId);
      // Details load once, lazily; later changes to forumUrl reach an account that already has
      // them only if loadAccount runs again.
      if (account.details == null) {
         this.loadAccount(moduleId);
      }
      // Plain concatenation, so the configured URL needs its trailing slash: a base ending in "/"
      // plus "user" ends in "/user".
      HttpURLConnection connection = (HttpURLConnection) new URL(account.details.url + path).openConnection();
      connection.setRequestMethod(method);
      if (this.sessionCookies != null) {
         connection.setRequestProperty("Cookie", this.sessionCookies);
      }
      // Statuses of 400 and above are read from the error stream, so a JSON error body returns
      // like a normal reply, and a non-JSON body throws JSONException.
      try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
         return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      } finally {
         connection.disconnect();
      }
   }
}
