/*
 * onPreExecute runs on whatever thread calls execute; status then moves from RUNNING to FINISHED
 * only after onPostExecute has run on the main thread.
 */
package com.wellaren.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground off the main thread and onPostExecute back on it. Tasks run one at a time,
 * in the order they were started.
 */
public abstract class BackgroundTask {
   public enum Status { PENDING, RUNNING, FINISHED }

   /**
    * One thread shared by every subclass, so a slow task delays all later ones.
    */
   private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();
   private static final Handler MAIN = new Handler(Looper.getMainLooper());

   public volatile Status status = Status.PENDING;

   public final void execute(Void... params) {
      this.status = Status.RUNNING;
      this.onPreExecute();
      SERIAL.execute(() -> {
         // If doInBackground throws, nothing is posted and status stays RUNNING.
         Object result = this.doInBackground();
         MAIN.post(() -> {
            this.onPostExecute(result);
            this.status = Status.FINISHED;
         });
      });
   }

   protected void onPreExecute() {
   }

   protected abstract Object doInBackground();

   protected void onPostExecute(Object result) {
   }

   protected void onCancelled() {
   }
}
