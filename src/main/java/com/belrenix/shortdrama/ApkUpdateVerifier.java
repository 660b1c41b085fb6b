/*
 * Checks a downloaded update package against the installed app before it is installed, and reports
 * any refusal as a Failure carrying a code and a user-facing message. verify reads the installed
 * metadata first and checks its package name and version before it reads the archive at all. Each
 * read goes through a Reader, first without and then with a signer refresh. The archive must then
 * match the expected package and exact version and carry the same signer set.
 */
package com.belrenix.shortdrama;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class ApkUpdateVerifier {
    /**
     * The signer set is copied into an unmodifiable set, and null becomes an empty set, so later
     * checks never meet a null set.
     */
    static final class Metadata {
        final String packageName;
        final long version;
        final Set<String> currentSigners;

        Metadata(String packageName, long version, Set<String> currentSigners) {
            this.packageName = packageName;
            this.version = version;
            this.currentSigners = currentSigners == null
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new HashSet<>(currentSigners));
        }

        /**
         * True only with a non-empty name, a positive version and at least one signer, none of
         * them null or empty.
         */
        boolean complete() {
            return packageName != null
                && !packageName.isEmpty()
                && version > 0L
                && !currentSigners.isEmpty()
                && !currentSigners.contains(null)
                && !currentSigners.contains("");
        }
    }

    interface Reader {
        Metadata installed(boolean refreshSigners) throws Exception;

        Metadata archive(boolean refreshSigners) throws Exception;
    }

    static final class Failure extends Exception {
        /**
         * A fixed code kept apart from the message, so callers can branch on the cause.
         */
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Returns the first complete metadata; otherwise the last attempt picks the code: if the first
     * attempt lacks signers and the second throws, best is null and the code is the unavailable or
     * parse failure.
     */
    private static Metadata read(Reader reader, boolean installed) throws Failure {
        Metadata best = null;
        for (boolean refresh : new boolean[] {false, true}) {
            // Only the result of the last attempt is kept.
            best = null;
            try {
                Metadata current = installed
                    ? reader.installed(refresh)
                    : reader.archive(refresh);
                if (current != null) {
                    best = current;
                    if (current.complete()) return current;
                }
            } catch (Exception ignored) {
                // A failed attempt counts as no result.
            }
        }
        if (best == null) {
            throw new Failure(installed
                ? "installed_apk_unavailable"
                : "apk_parse_failed",
                installed
                    ? "无法读取当前安装版本，请使用系统浏览器下载并覆盖安装"
                    : "系统无法解析下载的安装包，请使用系统浏览器重新下载并覆盖安装");
        }
        // Name and version present means only the signers were missing.
        if (best.packageName == null || best.packageName.isEmpty() || best.version <= 0L) {
            throw new Failure("apk_metadata_unavailable", "安装包信息不完整，请重新下载");
        }
        throw new Failure(installed
            ? "installed_signer_unavailable"
            : "apk_signer_unavailable",
            "系统未能读取安装包签名，尚不能判断签名不一致；请使用系统浏览器下载并覆盖安装");
    }

    static void verify(Reader reader, String expectedPackage, long expectedVersion) throws Failure {
        Metadata installed = read(reader, true);
        // expectedPackage must not be null.
        if (!expectedPackage.equals(installed.packageName)) {
            throw new Failure("installed_package_mismatch", "当前应用包名校验失败");
        }
        // Installed version 5 with expected 5 fails here, while expected 6 passes.
        if (expectedVersion <= installed.version) {
            throw new Failure("update_not_newer", "更新版本不高于当前安装版本，请重新检查更新");
        }

        Metadata archive = read(reader, false);
        if (!expectedPackage.equals(archive.packageName)) {
            throw new Failure("apk_package_mismatch", "下载的安装包不是当前应用，已停止安装");
        }
        // An exact match is required: archive version 7 against expected 6 is rejected.
        if (archive.version != expectedVersion) {
            throw new Failure("apk_version_mismatch",
                "后台要求版本号 " + expectedVersion + "，下载到版本号 " + archive.version + "，请检查下载链接或 CDN 缓存");
        }
        // Both sets are non-empty here, because read only returns complete metadata, and set
        // equality ignores order.
        if (!installed.currentSigners.equals(archive.currentSigners)) {
            throw new Failure("apk_signature_mismatch", "安装包签名确实与当前应用不一致，已停止安装；请勿卸载原应用");
        }
    }
}
