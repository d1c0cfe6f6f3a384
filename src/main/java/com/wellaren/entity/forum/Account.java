/*
 * Collects what ForumStore loads for one module, each part staying null until its load runs; the
 * is-methods read those parts so that callers need no null checks of their own.
 */
package com.wellaren.entity.forum;

/**
 * One forum module as the app knows it: its details, the forum's config and the signed-in user.
 * Flags are strings, "1" meaning yes.
 */
public class Account {
   public final long moduleId;
   public Details details;
   public ForumConfig forumConfig;
   public User user;

   public static class Details {
      public String url;
   }

   public static class ForumConfig {
      public String signUpAllowed;
      public String peopleVisibleToGuests;
      public String guestSearchEnabled;
      public String messagesEnabled;
      public String conversationsEnabled;
   }

   public static class User {
      public long userId;
      public String userName;
      public String avatarUrl;
      public boolean restricted;
   }

   public Account(long moduleId) {
      this.moduleId = moduleId;
   }

   /**
    * True only while a user is loaded; loadUser sets it back to null.
    */
   public boolean isSignedIn() {
      return this.user != null;
   }

   public boolean isRestricted() {
      return this.user != null && this.user.restricted;
   }

   public boolean isGuestSearchEnabled() {
      // Only the exact string "1" turns a flag on; "0", a missing flag or a config not yet loaded
      // all read as off.
      return this.forumConfig != null && "1".equals(this.forumConfig.guestSearchEnabled);
   }

   public boolean isMessageEnabled() {
      return this.forumConfig != null && "1".equals(this.forumConfig.messagesEnabled);
   }

   public boolean isConversationEnabled() {
      return this.forumConfig != null && "1".equals(this.forumConfig.conversationsEnabled);
   }
}
