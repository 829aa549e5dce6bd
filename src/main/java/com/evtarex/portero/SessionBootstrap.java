/*
 * Restores the web session by checking any stored session cookie and, only if it is missing or
 * rejected, exchanging the device credential for new cookies. ensureSession reads the credential
 * and device id, asks /api/me whether the cookie still works, and otherwise posts to the
 * device-session endpoint. On success it saves the rotated credential and copies each Set-Cookie
 * header into CookieManager. Both requests share one lock and one deadline.
 */
package com.evtarex.portero;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

// Repone la sesion web a partir de la credencial guardada del aparato,
// canjeandola en el servidor por cookies de sesion.
final class SessionBootstrap {
  private static final String BASE = "https://service.example";
  /**
   * Covers the whole ensureSession call, not each request, so the second request only gets what
   * the first left over.
   */
  private static final long BUDGET_MS = 4000;
  private static final Object LOCK = new Object();

  private SessionBootstrap() {}

  // Bloqueante (red sincrona). Llamar desde un hilo de fondo. Devuelve true si
  // repobló las cookies por esta ruta.
  static boolean ensureSession(Context context) {
    // Only one caller at a time can check and exchange, so two threads never post the same
    // credential concurrently.
    synchronized (LOCK) {
      String credential = CredentialStore.credential(context);
      if (credential == null) return false;
      String deviceId = CredentialStore.deviceId(context);
      if (deviceId == null) return false;

      long deadline = System.currentTimeMillis() + BUDGET_MS;
      try {
        // A working session returns false, so true means cookies were set by this call.
        if (sessionStillValid(deadline)) return false;
        return exchange(context, credential, deviceId, deadline);
      } catch (Exception e) {
        // Red lenta o servidor inalcanzable: se sigue sin sesion nueva.
        return false;
      }
    }
  }

  private static int remaining(long deadline) {
    // Floors at 500 ms so a timeout never becomes zero or negative. For example, a deadline passed
    // 300 ms ago gives -300, clamped to 500. Zero would mean no timeout at all.
    return (int) Math.max(500, deadline - System.currentTimeMillis());
  }

  // GET /api/me con la cookie guardada: 401 = sesion vencida o ausente.
  private static boolean sessionStillValid(long deadline) throws Exception {
    String cookies = CookieManager.getInstance().getCookie(BASE);
    // With no portero_sid cookie there is nothing to check, so the request is skipped and the
    // exchange runs.
    if (cookies == null || !cookies.contains("portero_sid=")) return false;
    HttpURLConnection conn = open("/api/me", "GET", deadline);
    conn.setRequestProperty("Cookie", cookies);
    try {
      // Any status but 401, including 5xx, counts as valid and skips the exchange.
      return conn.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED;
    } finally {
      conn.disconnect();
    }
  }

  // Canjea la credencial guardada y siembra las cookies de sesión en
  // CookieManager.
  private static boolean exchange(Context context, String credential, String deviceId, long deadline)
      throws Exception {
    HttpURLConnection conn = open("/api/auth/device-session", "POST", deadline);
    try {
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      JSONObject body = new JSONObject();
      body.put("credential", credential);
      body.put("deviceId", deviceId);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = conn.getResponseCode();
      if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
        // Credencial rechazada por el servidor: se borra.
        CredentialStore.clearCredential(context);
        return false;
      }
      if (status != HttpURLConnection.HTTP_OK) return false;

      JSONObject response = new JSONObject(readAll(conn.getInputStream()));
      String rotated = response.optString("credential", "");
      List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
      // The credential is saved and cookies set only when both are present; otherwise the stored
      // credential stays as it was.
      if (rotated.isEmpty() || cookies == null) return false;

      CredentialStore.saveCredential(context, rotated);
      CookieManager manager = CookieManager.getInstance();
      for (String cookie : cookies) manager.setCookie(BASE, cookie);
      // Writes the new cookies to persistent storage.
      manager.flush();
      return true;
    } finally {
      conn.disconnect();
    }
  }

  private static HttpURLConnection open(String path, String method, long deadline) throws Exception {
    HttpURLConnection conn =
        (HttpURLConnection) new URL(BASE + path).openConnection();
    conn.setRequestMethod(method);
    conn.setConnectTimeout(remaining(deadline));
    conn.setReadTimeout(remaining(deadline));
    // A 3xx reply is returned as is rather than followed, so the exchange reports it as not 200
    // and returns false.
    conn.setInstanceFollowRedirects(false);
    conn.setRequestProperty("X-Portero-Client", "android-app");
    conn.setRequestProperty("Accept", "application/json");
    return conn;
  }

  private static String readAll(InputStream input) throws Exception {
    try (input) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int length;
      while ((length = input.read(buffer)) != -1) {
        output.write(buffer, 0, length);
        // Checked after each read, so at most 8192 plus one 1024-byte chunk is buffered before
        // throwing. The exception ends in ensureSession's catch as false.
        if (output.size() > 8192) throw new IllegalStateException("respuesta demasiado grande");
      }
      return output.toString("UTF-8");
    }
  }
}
