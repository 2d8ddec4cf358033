/*
 * Text whose string is produced only when a StringResource is supplied. The static factories cover
 * empty, literal, resource-key and key-with-one-argument texts; custom and concat wrap other
 * UiText values, so they can be nested freely and resolved together.
 */
package com.jalvelio.ui;

import com.jalvelio.common.StringResource;

import java.text.MessageFormat;
import java.util.function.Function;

public interface UiText {
   String toText(StringResource strRes);
   
   static UiText empty() {
      return strRes -> "";
   }

   static UiText literal(String text) {
      return strRes -> text;
   }
   
   static UiText resource(String key) {
      return strRes -> strRes.getString(key);
   }

   static UiText resource(String key, String argument) {
      return strRes -> MessageFormat.format(strRes.getString(key), argument);
   }

   /**
    * MessageFormat formats the int with the default locale's number format, so in an English
    * locale 1234 becomes "1,234".
    */
   static UiText resource(String key, int argument) {
      return strRes -> MessageFormat.format(strRes.getString(key), argument);
   }
   
   static UiText custom(UiText resource, Function<String,String> function) {
      return strRes -> function.apply(resource.toText(strRes));
   }
   
   /**
    * With no texts given, the result is an empty string.
    */
   static UiText concat(UiText... texts) {
      return strRes -> {
         StringBuilder builder = new StringBuilder();
         for (UiText text : texts) {
            builder.append(text.toText(strRes));
         }
         return builder.toString();
      };
   } 
}
