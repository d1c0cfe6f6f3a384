/*
 * A label and its value, both held as text.
 */
package com.wellaren.entity;

public class ForumStatisticItem {
   public String label;
   public String value;
}
