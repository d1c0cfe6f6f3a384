// Stand-in for the image library's entry point, which hands out controller builders.
package com.facebook.drawee.a.a;

public final class b_2 {
   public static d a() {
      return new d();
   }
}
