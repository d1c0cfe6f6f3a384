// Stand-in for the card list library's card, under the short name the app calls it by.
package it.gmariotti.cardslib.library.a;

import android.content.Context;

public class b_2 {
   private final Context context;

   public b_2(Context context) {
      this.context = context;
   }

   /** The card's context. */
   public Context m() {
      return this.context;
   }
}
