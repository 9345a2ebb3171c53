/*
 * Wraps DeviceSecrets, stored under a fixed name, to seal and open the bearer token for the notice
 * stream, and turns an identity envelope into a SHA-256 fingerprint.
 */
package cn.zalrinix.eco;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Seals and opens the notice stream token with a device secret.
 */
final class NoticeSession
{
   private static final DeviceSecrets SECRETS = new DeviceSecrets("zalrinix.eco.notice.session");

   /** SHA-256 of the text, Base64 without line breaks. */
   static String fingerprint(final String identityEnvelope) throws GeneralSecurityException
   {
      return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
         .digest(identityEnvelope.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
   }

   /** Encrypts the bearer token with the device secret. */
   static String seal(final String bearerToken) throws Exception
   {
      return SECRETS.seal(bearerToken);
   }

   /**
    * The reverse of seal. NoticeService.Session treats any exception from it as an expired
    * session.
    */
   static String open(final String sealedToken) throws Exception
   {
      return SECRETS.open(sealedToken);
   }

   /**
    * Static helpers only; no instances are made.
    */
   private NoticeSession() {}
}
