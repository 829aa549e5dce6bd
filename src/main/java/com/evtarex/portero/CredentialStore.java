/*
 * Keeps a random device id and a device credential in encrypted shared preferences, whose master
 * key comes from the Android Keystore. Each method reopens the encrypted file and turns any
 * failure into null, false or nothing. All methods are synchronized on the class, so the id is
 * generated only once even under concurrent calls.
 */
package com.evtarex.portero;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.security.SecureRandom;

final class CredentialStore {
  private static final String FILE = "portero_secure";
  private static final String KEY_DEVICE_ID = "device_id";
  private static final String KEY_CREDENTIAL = "device_credential";

  private CredentialStore() {
  }

  private static SharedPreferences prefs(Context context) throws Exception {
    String masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
    return EncryptedSharedPreferences.create(FILE, masterKey, context.getApplicationContext(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
  }

  synchronized static String deviceId(Context context) {
    try {
      SharedPreferences prefs = prefs(context);
      String current = prefs.getString(KEY_DEVICE_ID, null);
      if (current != null) return current;
      // 32 random bytes encode as 43 URL-safe base64 characters with no padding.
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      current = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
      // The id is returned only if the commit succeeds. Otherwise the result is null, so callers
      // never use an id that would be regenerated next time.
      return prefs.edit().putString(KEY_DEVICE_ID, current).commit() ? current : null;
    } catch (Exception error) {
      return null;
    }
  }

  synchronized static String credential(Context context) {
    try {
      return prefs(context).getString(KEY_CREDENTIAL, null);
    } catch (Exception error) {
      return null;
    }
  }

  synchronized static boolean saveCredential(Context context, String credential) {
    try {
      return prefs(context).edit().putString(KEY_CREDENTIAL, credential).commit();
    } catch (Exception error) {
      return false;
    }
  }

  synchronized static void clearCredential(Context context) {
    try {
      prefs(context).edit().remove(KEY_CREDENTIAL).commit();
    } catch (Exception ignored) {
    }
  }
}
