/*
 * Empty Gson TypeToken subclass, named after KotlinUtilsKt.fromJson, with no members.
 */
package seesaw.shadowpuppet.co.seesaw.messaging;

import com.google.gson.reflect.TypeToken;

public final class KotlinUtilsKt$fromJson$1 extends TypeToken {
}
