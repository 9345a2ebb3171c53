/*
 * The phone's package manager as far as Robolectric lacks it: an archive's signers. Robolectric
 * parses an APK file for real but cannot collect its certificates, so this shadow parses it without
 * them and adds the signers of the file's JAR signature, read and verified by the JDK. signers() also
 * gives the host part the installed app's signers from its own signed package.
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class EcoPackages extends ShadowApplicationPackageManager {
  private static final int SIGNERS = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

  @Implementation
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
    if (info != null && (flags & SIGNERS) != 0) info.signingInfo = signers(path);
    return info;
  }

  /** The signers of the APK's manifest entry, null when it is unsigned or its signature fails. */
  public static SigningInfo signers(String path) {
    try (JarFile jar = new JarFile(path, true)) {
      JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
      try (InputStream input = jar.getInputStream(manifest)) {
        input.readAllBytes();
      }
      CodeSigner[] signers = manifest.getCodeSigners();
      if (signers == null) return null;
      Signature[] signatures = new Signature[signers.length];
      for (int i = 0; i < signers.length; i++)
        signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
      SigningInfo info = new SigningInfo();
      Shadows.shadowOf(info).setSignatures(signatures);
      return info;
    } catch (Exception unreadable) {
      return null;
    }
  }
}
