/*
 * A call's outcome: a success flag, its data and the server's message.
 */
package com.wellaren.data.result;

public class ServiceResult<T> {
   public boolean success;
   public T data;
   public String message;
}
