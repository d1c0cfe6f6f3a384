// Stand-in for the card list library's card view: shows a card's header and rows, rows tappable.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.prototypes.a_2;

public class CardViewNative extends LinearLayout {
   private a_2 card;

   public CardViewNative(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.setOrientation(VERTICAL);
   }

   public a_2 getCard() {
      return this.card;
   }

   public void setCard(a_2 card) {
      this.card = card;
      this.removeAllViews();
      LayoutInflater inflater = LayoutInflater.from(this.getContext());
      View headerView = inflater.inflate(card.header.layout, this, false);
      card.header.a(headerView);
      this.addView(headerView);
      for (a_2.c row : card.rows) {
         View rowView = card.a(row, inflater.inflate(card.d(), this, false));
         // The listener gets only the row, unlike the library's, which also gets the list view,
         // the row view and its position.
         rowView.setOnClickListener(v -> {
            if (row.listener != null) {
               row.listener.a(row);
            }
         });
         this.addView(rowView);
      }
   }

   /** Shows a new card in place of the old one. */
   public void a(a_2 card) {
      this.setCard(card);
   }
}
