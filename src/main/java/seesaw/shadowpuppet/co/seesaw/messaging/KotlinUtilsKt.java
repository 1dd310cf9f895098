/*
 * Helpers for null checks over arrays and for Gson conversion. guardLet and ifLet both scan an
 * array for a null: guardLet returns the elements as a list or runs its closure and then throws,
 * while ifLet passes the list to its closure only when no element is null. convertMapToObject
 * turns a map into a typed object by way of a Gson JSON tree; fromJson cannot return when called
 * from Java.
 */
package seesaw.shadowpuppet.co.seesaw.messaging;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

import kotlin.KotlinNothingValueException;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class KotlinUtilsKt {
   /**
    * Example: for [a, null] the scan stops at index 1, the closure runs, and
    * KotlinNothingValueException is thrown if the closure returns normally. An empty array passes
    * and yields an empty list.
    */
   public static final <T> List<T> guardLet(T[] elements, Function0 closure) {
      Intrinsics.checkNotNullParameter(elements, "elements");
      Intrinsics.checkNotNullParameter(closure, "closure");
      boolean allNonNull = true;
      for (T element : elements) {
         if (element == null) {
            allNonNull = false;
            break;
         }
      }
      if (!allNonNull) {
         closure.invoke();
         throw new KotlinNothingValueException();
      } else {
         // No element is null at this point, so filterNotNull only changes the type; the list
         // keeps the array's length and order.
         return ArraysKt.filterNotNull(elements);
      }
   }

   public static final <T> void ifLet(T[] elements, Function1<? super List<? extends T>, Unit> closure) {
      Intrinsics.checkNotNullParameter(elements, "elements");
      Intrinsics.checkNotNullParameter(closure, "closure");
      boolean allNonNull = true;
      for (T element : elements) {
         if (element == null) {
            allNonNull = false;
            break;
         }
      }
      // With any null present the closure is skipped and nothing reports it; an empty array still
      // calls the closure with an empty list.
      if (allNonNull) {
         closure.invoke(ArraysKt.filterNotNull(elements));
      }
   }

   public static final <T> T fromJson(String json) {
      Intrinsics.checkNotNullParameter(json, "json");
      new Gson();
      // Reified inline function; the working body only exists at Kotlin call sites
      Intrinsics.needClassReification();
      // From Java this method therefore ends in an exception and never yields a value.
      throw null;
   }

   public static final <T> T convertMapToObject(Map<String, ? extends Object> map, Class<T> type) {
      Intrinsics.checkNotNullParameter(type, "type");
      Gson gson = new Gson();
      // map is not null-checked; Gson turns a null map into a JSON null, and converting that back
      // yields null.
      JsonElement jsonElement = gson.toJsonTree(map);
      return gson.fromJson(jsonElement, type);
   }
}
