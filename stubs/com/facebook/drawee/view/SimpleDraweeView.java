// Stand-in for the image library's view: shows the image its controller names, a drawable
// resource at once or a URL's image fetched off the main thread.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.drawee.c.b_2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SimpleDraweeView extends ImageView {
   private b_2 controller;

   public SimpleDraweeView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public b_2 getController() {
      return this.controller;
   }

   public void setController(b_2 controller) {
      this.controller = controller;
      if ("res".equals(controller.uri.getScheme())) {
         this.setImageResource(Integer.parseInt(controller.uri.getLastPathSegment()));
         return;
      }
      this.setImageDrawable(null);
      // Every call starts a new download with no cache, unlike the library, which caches fetched
      // images.
      new Thread(() -> {
         try (InputStream in = new URL(controller.uri.toString()).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            this.post(() -> {
               if (this.controller == controller) {
                  this.setImageBitmap(bitmap);
               }
            });
         } catch (IOException e) {
            Log.e("SimpleDraweeView", "Can't load " + controller.uri, e);
         }
      }).start();
   }
}
