/*
 * Tests AppUpdatePlugin end to end through the bridge, and ApkUpdateVerifier directly. The
 * end-to-end tests fake both package lookups in Robolectric's package manager. prepare registers
 * the installed app as signed by OURS and maps the cache path app-update.apk to parsed metadata,
 * so the one-byte body served is never parsed as a real APK. verifierRules hands verify a Reader
 * built from four fixed Metadata values, one for each source and refresh flag, and checks the
 * failure code of each case.
 */
package com.belrenix.shortdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.File;
import java.util.Set;

public class AppUpdatePluginTest extends AppTest {
    /**
     * Two different fake certificates, of which only the SHA-256 digests are ever compared.
     */
    private static final Signature OURS = new Signature(new byte[] {1, 2, 3, 4});
    private static final Signature THEIRS = new Signature(new byte[] {5, 6, 7, 8});

    @Test
    public void verifiedUpdateIsHandedToTheInstaller() throws Exception {
        File apk = prepare(OURS);
        // versionCode 2 equals the version prepare gives the archive.
        JSONObject answer = call("AppUpdate", "install", new JSONObject().put("url", serve(200, new byte[] {42})).put("versionCode", 2));

        assertTrue(answer.toString(), answer.getBoolean("success"));
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Expects the provider to expose the cache directory under the "cache" path.
        assertEquals("content://com.belrenix.shortdrama.fileprovider/cache/app-update.apk", installer.getData().toString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file is kept so the installer can read it.
        assertTrue(apk.exists());
    }

    @Test
    public void failedCheckOrDownloadIsRejectedWithItsCode() throws Exception {
        File apk = prepare(THEIRS);
        JSONObject answer = call("AppUpdate", "install", new JSONObject().put("url", serve(200, new byte[] {42})).put("versionCode", 2));
        // THEIRS differs from the installed OURS, so verification fails and the file is deleted.
        assertEquals("apk_signature_mismatch", errorCode(answer));
        assertEquals("安装包签名确实与当前应用不一致，已停止安装；请勿卸载原应用", answer.getJSONObject("error").getString("message"));
        assertFalse(apk.exists());

        // Closes the first server before serve replaces the field.
        stopServer();
        String missing = serve(404, new byte[0]);
        assertEquals("download_failed", errorCode(call("AppUpdate", "install", new JSONObject().put("url", missing).put("versionCode", 2))));
        // A versionCode of 0 is refused before downloading, so the 404 address is not fetched for
        // it.
        assertEquals("invalid_request", errorCode(call("AppUpdate", "install", new JSONObject().put("url", missing).put("versionCode", 0))));
        assertEquals("invalid_request", errorCode(call("AppUpdate", "install", new JSONObject().put("url", "file:///sdcard/a.apk").put("versionCode", 2))));
        // No failing call got as far as starting the installer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Installed app: version 1 signed by OURS; the downloaded APK: version 2 signed by the given signer. */
    private File prepare(Signature archiveSigner) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager manager = context.getPackageManager();
        // Installing this PackageInfo again, with signingInfo set, replaces what the package
        // manager returns for the app.
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        installed.signingInfo = signingInfo(OURS);
        shadowOf(manager).installPackage(installed);
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.setLongVersionCode(2);
        archive.signingInfo = signingInfo(archiveSigner);
        File apk = new File(context.getCacheDir(), "app-update.apk");
        // Robolectric answers getPackageArchiveInfo for this path with archive, whatever bytes the
        // file holds.
        shadowOf(manager).setPackageArchiveInfo(apk.getPath(), archive);
        // The activity starts only after both fakes are in place.
        start();
        return apk;
    }

    private static SigningInfo signingInfo(Signature signer) {
        // SigningInfo has no public setters, so a shadow-backed instance is made and its
        // signatures are set through ShadowSigningInfo.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {signer});
        return info;
    }

    @Test
    public void verifierRules() throws Exception {
        // The installed app is at version 5 and signed by "a". In the passing case below, the
        // plain reads carry no signers, only the refreshed reads carry "a", and version 6 is
        // requested.
        ApkUpdateVerifier.Metadata app = metadata("com.belrenix.shortdrama", 5, "a");
        // A refreshed read stands in for an incomplete first one.
        ApkUpdateVerifier.verify(reader(metadata("com.belrenix.shortdrama", 5), app,
            metadata("com.belrenix.shortdrama", 6), metadata("com.belrenix.shortdrama", 6, "a")), "com.belrenix.shortdrama", 6);

        // Requesting 5 while 5 is installed fails as not newer.
        assertFailure("update_not_newer", reader(app, app, app, app), 5);
        // A file at version 7 fails against the requested 6 even though it is newer.
        assertFailure("apk_version_mismatch", reader(app, app, metadata("com.belrenix.shortdrama", 7, "a"), null), 6);
        // A file from another package fails, even with the right version and signer.
        assertFailure("apk_package_mismatch", reader(app, app, metadata("com.example", 6, "a"), null), 6);
        // This code is expected from the installed side alone, with null for every other read.
        assertFailure("installed_package_mismatch", reader(metadata("com.example", 5, "a"), null, null, null), 6);
        // No signers in either read of the file.
        assertFailure("apk_signer_unavailable", reader(app, app, metadata("com.belrenix.shortdrama", 6), metadata("com.belrenix.shortdrama", 6)), 6);
        // null from both reads of the file counts as a parse failure.
        assertFailure("apk_parse_failed", reader(app, app, null, null), 6);
        // A null plain read and a refreshed read with an empty package name count as unavailable
        // metadata.
        assertFailure("apk_metadata_unavailable", reader(app, app, null, metadata("", 6, "a")), 6);
    }

    /**
     * fail throws an AssertionError, which the catch below does not take, so a verify that passes
     * fails the test.
     */
    private static void assertFailure(String code, ApkUpdateVerifier.Reader reader, long version) {
        try {
            ApkUpdateVerifier.verify(reader, "com.belrenix.shortdrama", version);
            fail(code);
        } catch (ApkUpdateVerifier.Failure failure) {
            assertEquals(code, failure.code);
        }
    }

    private static ApkUpdateVerifier.Metadata metadata(String packageName, long version, String... signers) {
        // Set.of with no signers gives an empty set, and duplicate signers would throw.
        return new ApkUpdateVerifier.Metadata(packageName, version, Set.of(signers));
    }

    /** Answers the plain read with the first metadata of each pair and the refreshed read with the second. */
    private static ApkUpdateVerifier.Reader reader(ApkUpdateVerifier.Metadata installed, ApkUpdateVerifier.Metadata installedRefreshed,
                                                   ApkUpdateVerifier.Metadata archive, ApkUpdateVerifier.Metadata archiveRefreshed) {
        return new ApkUpdateVerifier.Reader() {
            @Override
            public ApkUpdateVerifier.Metadata installed(boolean refreshSigners) {
                return refreshSigners ? installedRefreshed : installed;
            }

            @Override
            public ApkUpdateVerifier.Metadata archive(boolean refreshSigners) {
                return refreshSigners ? archiveRefreshed : archive;
            }
        };
    }
}
