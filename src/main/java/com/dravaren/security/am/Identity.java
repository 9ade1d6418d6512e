/*
 * Supplies a fixed salt and an encoded public key string, building a new array or string on every
 * call.
 */
package com.dravaren.security.am;

public class Identity {
   
   /**
    * Each call returns a new 20-byte array, so a caller changing it does not affect later calls.
    */
   public static byte[] getSalt() {
      return new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   }

   /**
    * Each charAt index must stay below the literal's length, or a StringIndexOutOfBoundsException
    * is thrown.
    */
   public static String getEncodedPublicKey() {
      String key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4fZUL5AVLGfY7VLn3J3LeRuUlREihM3lV6cWdg+uxrWziHmyb0kR68N9gvetuLKrxjX"
                            + "0kccs6RX7SVLwlOoJS5jBkB99uu3rVbkzap2VFefbncQx7KR5rUsSFK6wH151r0oizS+xzBHM2PupOzJbvxEzKYuidwLEnfNy"
                            + "QfW13UuI9dRiJxaqC63e9phf+AYGCY44ZNbZjDNKEmH4VUxulQ13HKujWCzpqnBm9qCuTqvVEirSWTOGUPwPAiU6mj4njjt8t"
                            + "aoh9UKujzsjpZ9igS299ol8IFdWalY4ToKdhbOjhUX3CBfFWPbVCJduEf1EGGJ8a17cn7SV3oVSskZl";
      // The key is followed by a suffix built from characters of the key itself
      return key + new String(new char[] {key.charAt(66), key.charAt(21), key.charAt(1), key.charAt(245),
                            key.charAt(6), key.charAt(21), key.charAt(20), key.charAt(3)});
   }
}
