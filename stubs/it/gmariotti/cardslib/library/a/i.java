// Stand-in for the card list library's card header: its layout, its title A, and a(View) to bind them.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

public class i {
   public final int layout;
   public String A;

   public i(Context context, int layout) {
      this.layout = layout;
   }

   public void a(String title) {
      this.A = title;
   }

   /** Binds the header's inflated layout. */
   public void a(View view) {
   }
}
