// Stand-in for the card list library's card with a list: a header and one row per list object.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

public abstract class a_2 extends b_2 {
   public i header;
   public List<c> rows;
   public boolean useEmptyView;

   public a_2(Context context) {
      super(context);
   }

   /** Builds the card: its header, its setup, then its rows. */
   public void A() {
      this.header = this.a();
      this.b();
      this.rows = this.c();
   }

   protected abstract i a();

   protected abstract void b();

   protected abstract List<c> c();

   /** Binds a row's object to its inflated view. */
   public abstract View a(c row, View view);

   /** The layout of a row. */
   public abstract int d();

   /**
    * Only stored; the card view never reads it, so no empty view shows, unlike the library's card
    * with a list.
    */
   protected void a(boolean useEmptyView) {
      this.useEmptyView = useEmptyView;
   }

   /** A row of the list. */
   public abstract static class c {
      public d listener;
   }

   public static class a_3 extends c {
      public a_3(b_2 card) {
      }

      public void a(d listener) {
         this.listener = listener;
      }
   }

   /** Hears a tap on a row. */
   public interface d {
      void a(c row);
   }
}
