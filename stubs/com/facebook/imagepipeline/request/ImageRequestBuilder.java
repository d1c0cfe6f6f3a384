// Stand-in for the image library's request builder: a request is the Uri of its image.
package com.facebook.imagepipeline.request;

import android.net.Uri;

public final class ImageRequestBuilder {
   private final Uri uri;

   private ImageRequestBuilder(Uri uri) {
      this.uri = uri;
   }

   public static ImageRequestBuilder a(Uri uri) {
      return new ImageRequestBuilder(uri);
   }

   /**
    * Returns the bare Uri, where the library builds an ImageRequest.
    */
   public Uri a() {
      return this.uri;
   }
}
