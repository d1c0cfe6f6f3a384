/*
 * Logs an exception with its trace; a null message prints as "null".
 */
package com.wellaren.helper;

import android.util.Log;

public final class ErrorLogger {
   private ErrorLogger() {
   }

   public static void log(Exception e) {
      Log.e("ErrorLogger", String.valueOf(e.getMessage()), e);
   }
}
