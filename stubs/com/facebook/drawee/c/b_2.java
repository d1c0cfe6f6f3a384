// Stand-in for the image library's controller builder. The built controller is the builder itself:
// it names the image that a SimpleDraweeView shows.
package com.facebook.drawee.c;

import android.net.Uri;

public class b_2 {
   public boolean d_3 = true;
   public Uri uri;

   /** Sets the image request. */
   public b_2 a(Uri request) {
      this.uri = request;
      return this;
   }

   /** Takes the view's old controller; a new image replaces it. */
   public b_2 a(b_2 oldController) {
      // Ignores the old controller, which the library reuses when building.
      return this;
   }

   /** Builds the controller. */
   public b_2 c() {
      return this;
   }
}
