/*
 * Enrolls the device against a remote JSON API and downloads verified self-updates. enroll posts
 * an invite code and stores the returned device token, encrypted with an AES-GCM key kept in the
 * Android keystore. loadActivationToken decrypts that token, and requestUpdateCheck sends it as a
 * bearer token together with the installed version code. downloadUpdate takes an update
 * description, checks it with validateUpdateInfo and streams the APK through
 * followDownloadRedirects, hashing and counting bytes as it writes them. It then checks the
 * archive's package name, version code and single signer against pinned values before returning
 * the file. The preferences file, the keystore alias and the two HTTP clients are shared across
 * these calls.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import io.deem.cinema.CinemaActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceUpdater {
    /**
     * Declares UTF-8 explicitly, so postJson takes the declared-charset branch and encodes request
     * bodies as UTF-8 without reparsing the type.
     */
    public static final MediaType JSON_MEDIA_TYPE =
            MediaType.get("application/json; charset=utf-8");
    /**
     * Lowercase hex SHA-256 of the one accepted signing certificate, compared by equals with toHex
     * output. It must stay lowercase to match. The same value is checked against the update
     * description, the installed app and the downloaded APK.
     */
    private static final String SIGNING_CERTIFICATE_SHA256 =
            "67f12c319ea3c0a28094ae41b7111bf9e284260843d9315212859c3de2ea9853";
    /**
     * 100 MiB, that is 104,857,600 bytes. It bounds both the announced sizeBytes and any declared
     * download length.
     */
    private static final long MAXIMUM_APK_BYTES = 100L * 1024L * 1024L;
    /**
     * Keystore alias shared by enroll and loadActivationToken. Renaming it would make
     * getOrCreateKey generate a fresh key, so previously stored tokens could no longer be
     * decrypted.
     */
    private static final String ANDROID_KEY_ALIAS = "adeem.management.device.v1";

    /**
     * Taken from the activity as the application context, so the updater holds no reference to the
     * activity itself.
     */
    public final Context context;

    /**
     * Private store holding the encrypted token under "encrypted" and the device id under "id".
     */
    public final SharedPreferences preferences;

    public final OkHttpClient apiClient;

    public final OkHttpClient downloadClient;

    public DeviceUpdater(CinemaActivity activity) {
        this.context = activity.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("adeem_management_v1",
                Context.MODE_PRIVATE);
        final OkHttpClient.Builder apiBuilder = new OkHttpClient.Builder();
        // Redirects are disabled on both clients. Downloads follow them by hand in
        // followDownloadRedirects so each hop can be host-checked, and API calls never follow
        // them.
        apiBuilder.followRedirects(false);
        apiBuilder.followSslRedirects(false);
        // 15 seconds caps an entire API call. Downloads get 5 minutes because they may carry up to
        // 100 MiB.
        apiBuilder.callTimeout(15L, TimeUnit.SECONDS);
        this.apiClient = apiBuilder.build();
        final OkHttpClient.Builder downloadBuilder = new OkHttpClient.Builder();
        downloadBuilder.followRedirects(false);
        downloadBuilder.followSslRedirects(false);
        downloadBuilder.callTimeout(5L, TimeUnit.MINUTES);
        this.downloadClient = downloadBuilder.build();

    }

    // download and verify the update apk
    public final File downloadUpdate(JSONObject update, UpdateTask task) {
        // The outer try passes every throwable to sneakyThrow, so checked exceptions such as
        // JSONException escape even though the method declares none.
        try {
            try {
                validateUpdateInfo(update);
            } catch (final UpdateException exception) {
                throw exception;
            } catch (final Exception exception) {
                throw new UpdateException(
                        "U03: تعذر قراءة بيانات الإصدار أو شهادة التطبيق المثبت", exception);
            }
            // get download dir
            final File downloadDirectory = new File(this.context.getCacheDir(),
                    "managed-updates");
            // create download dir if not exists
            if (!downloadDirectory.isDirectory() && !downloadDirectory.mkdirs()) {
                throw new UpdateException(
                        "U08: مساحة تخزين التحديث غير متاحة");
            }
            // get download file
            final File downloadFile =
                    new File(downloadDirectory, "download.part");
            // get apk file
            final File apkFile =
                    new File(downloadDirectory, "update.apk");
            // delete if exists
            downloadFile.delete();
            // delete if exists
            apkFile.delete();
            // Stale files from earlier attempts were removed above. From here on, the catch
            // removes update.apk on any failure and the finally always removes download.part, so a
            // failure leaves neither file and success leaves only update.apk.
            try {
                // get apk size
                final long apkSizeBytes = update.getLong("sizeBytes");
                // sha256
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Counts the bytes actually read. It is compared with sizeBytes both inside the
                // loop and after it.
                long writtenBytes = 0L;
                // Starting at -1 means the first progress post happens once percent reaches 4. For
                // example, with sizeBytes 1,000,000 and full 16 KiB reads, 49,152 bytes give 4
                // percent.
                int lastProgress =
                        -1;
                // Try-with-resources closes the response on every path, including the encoding and
                // size rejections below.
                try (final Response response =
                        this.followDownloadRedirects(update.getString("apkUrl"));) {
                    final ResponseBody body =
                            response.body();
                    // A missing body is reported as U09 rather than being written as an empty
                    // file.
                    if (body == null) {
                        throw new UpdateException(
                                "U09: استجابة التنزيل فارغة");
                    }
                    // check content encoding if exists
                    final String contentEncoding = response.header("Content-Encoding");
                    // check content encoding
                    if (!"identity".equalsIgnoreCase(
                            contentEncoding == null ? "identity" : contentEncoding)) {
                        // An absent header counts as identity. Any real encoding is rejected
                        // because the size and hash checks must see the raw APK bytes.
                        throw new UpdateException(
                                "U09: ترميز استجابة التنزيل غير مدعوم");
                    }
                    // check apk size
                    if (body.contentLength() > DeviceUpdater.MAXIMUM_APK_BYTES) {
                        // Any declared length up to the limit passes, including a negative one.
                        // The read loop still enforces sizeBytes exactly.
                        throw new UpdateException(
                                "U10: حجم استجابة التنزيل أكبر من الحد المسموح");
                    }
                    // Both streams are closed before the length and hash checks run, so the file
                    // is complete on disk before it is renamed.
                    try (InputStream inputStream = body.byteStream();
                         FileOutputStream outputStream = new FileOutputStream(downloadFile)) {
                        final byte[] buffer =
                                new byte[16 * 1024];
                        int bytesRead;
                        // check if there is more bytes to read
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            // count written bytes
                            writtenBytes += bytesRead;
                            // check apk size
                            if (writtenBytes > apkSizeBytes) {
                                // Stops as soon as the count passes the announced size. The chunk
                                // that crosses the limit is neither hashed nor written.
                                throw new UpdateException(
                                        "U10: حجم الملف يتجاوز الحجم المسجل في اللوحة");
                            }
                            // digest the buffer
                            digest.update(buffer, 0, bytesRead);
                            // write the buffer
                            outputStream.write(buffer, 0, bytesRead);
                            // compute download progress
                            int percent = (int) (writtenBytes * 100L / apkSizeBytes);
                            // post progress update in steps of 5 percent
                            if (percent >= lastProgress + 5 || percent == 100) {
                                // validateUpdateInfo required sizeBytes to be positive, so the
                                // percent division never divides by zero. Because writtenBytes
                                // cannot exceed sizeBytes here, percent reaches 100 only on the
                                // last chunk and is posted once.
                                lastProgress = percent;
                                // Progress is delivered by posting to the controller's handler.
                                final UpdateDialogController controller = task.owner;
                                controller.handler.post(new ProgressRunnable(percent, 2, controller));
                            }
                        }
                    }
                } catch (final UpdateException exception) {
                    // UpdateExceptions raised inside the stream block keep their code. Only other
                    // I/O failures become U11.
                    throw exception;
                } catch (final IOException exception) {
                    throw new UpdateException(
                            "U11: انقطع التنزيل أو تعذر الاتصال أو الحفظ", exception);
                }
                // Catches a stream that ended early. For example, receiving 900,000 of 1,000,000
                // bytes gives U10 with both counts in the message.
                if (writtenBytes != apkSizeBytes) {
                    throw new UpdateException(
                            "U10: حجم الملف الفعلي " + writtenBytes +
                                    " بايت، المتوقع " + apkSizeBytes);
                }
                // The digest covers exactly the bytes written to the file. toHex yields lowercase,
                // matching the announced apkSha256 that isSha256Hex already required to be
                // lowercase.
                final String receivedSha256 = DeviceUpdater.toHex(digest.digest());
                if (!update.getString("apkSha256").equals(receivedSha256)) {
                    throw new UpdateException(
                            "U12: بصمة SHA-256 للملف غير مطابقة للوحة");
                }
                // Renaming only after the size and hash pass means update.apk never holds a
                // partial or unhashed download.
                if (!downloadFile.renameTo(apkFile)) {
                    throw new UpdateException(
                            "U08: تعذر تجهيز ملف التحديث");
                }
                final PackageInfo packageInfo;
                try {
                     // Reads signer data from the archive on disk, using signing certificates on
                     // Android 9 and later and legacy signatures before that.
                     packageInfo = this.context.getPackageManager().getPackageArchiveInfo(
                            apkFile.getAbsolutePath(),
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                    ? PackageManager.GET_SIGNING_CERTIFICATES
                                    : PackageManager.GET_SIGNATURES);
                } catch (final Exception exception) {
                    throw new UpdateException(
                            "U13: تعذر تحليل حزمة التحديث في Android", exception);
                }
                // getPackageArchiveInfo returns null rather than throwing when the file cannot be
                // parsed as a package.
                if (packageInfo == null) {
                    throw new UpdateException(
                            "U13: Android لم يتعرف على حزمة التحديث");
                }
                // check package name
                if (!this.context.getPackageName().equals(packageInfo.packageName)) {
                    throw new UpdateException(
                            "U14: اسم حزمة APK غير مطابق");
                }
                // check version code
                final long apkVersionCode =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                ? packageInfo.getLongVersionCode()
                                : packageInfo.versionCode;
                // check version code
                if (apkVersionCode != update.getLong("versionCode")) {
                    // The archive must carry exactly the announced versionCode, which
                    // validateUpdateInfo already required to be above the installed one.
                    throw new UpdateException(
                            "U15: رقم إصدار APK لا يطابق لوحة التحكم");
                }
                try {
                    // computeCertificateDigest returns null when there is not exactly one signer.
                    // equals on null is false, so that case also gives U16.
                    if (!DeviceUpdater.SIGNING_CERTIFICATE_SHA256
                            .equals(DeviceUpdater.computeCertificateDigest(packageInfo))) {
                        throw new UpdateException(
                                "U16: شهادة APK لا تطابق المفتاح الدائم");
                    }
                } catch (final UpdateException exception) {
                    throw exception;
                } catch (final Exception exception) {
                    // Any other failure while hashing the certificate, such as a missing SHA-256
                    // implementation, is wrapped as U16.
                    throw new UpdateException(
                            "U16: تعذر قراءة شهادة APK في Android", exception);
                }
                // Returns update.apk in the cache directory after it has passed the size, hash,
                // package, version and signer checks.
                return apkFile;
            } catch (final Exception exception) {
                // Removes the renamed file when a later check fails. Before the rename the file is
                // already absent.
                apkFile.delete();
                throw exception;
            } finally {
                // Runs on success too, where the part file has already been renamed away and this
                // delete finds nothing.
                downloadFile.delete();
            }
        } catch (Throwable throwable) {
            // Rethrows unchanged, so UpdateException and any checked exception reach the caller as
            // they were thrown.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Sends the installed versionCode with the token as bearer authorization and returns the
     * server's parsed JSON reply.
     */
    public final JSONObject requestUpdateCheck(final String activationToken)
            throws PackageManager.NameNotFoundException, IOException, JSONException {
        // Rejects null and anything other than 64 lowercase hex digits before any network use. The
        // empty string that loadActivationToken returns for a device that was never enrolled also
        // ends up here as null.
        if (!DeviceUpdater.isSha256Hex(activationToken)) {
            Logger.warn("Invalid device token");
            return null;
        }
        // get json object
        final JSONObject request = new JSONObject().put("versionCode",
                // check android version
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? this.context.getPackageManager().getPackageInfo(
                        this.context.getPackageName(), 0).getLongVersionCode()
                        : (long)
                        this.context.getPackageManager().getPackageInfo(
                                this.context.getPackageName(), 0).versionCode
        );
        // post to api
        return this.postJson("/api/device/check", activationToken, request);
    }

    // enroll the device with an invitation code
    public final void enroll(final String inviteCode)
            throws IOException, JSONException, InvalidAlgorithmParameterException,
            KeyStoreException, BadPaddingException, IllegalBlockSizeException,
            CertificateException, NoSuchPaddingException, UnrecoverableKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
        // check invite code format
        if (inviteCode == null || !inviteCode.matches("[0-9]{6}")) {
            // Anything other than exactly six digits is logged and ignored, and no request is
            // sent.
            Logger.error("Invalid invitation");
            return;
        }
        // Empty build fields would leave only a space, which trim turns into an empty string,
        // hence the fallback.
        String model = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        if (model.isEmpty()) {
            model = "Android";
        }
        // get json object
        final JSONObject request = new JSONObject()
                .put("inviteCode", inviteCode)
                // limit model length
                .put("model", model.substring(0, Math.min(80, model.length())));
        // post to api
        final JSONObject response = postJson("/api/device/enroll", null, request);
        // get json response fields
        final String deviceId = response.getString("deviceId");
        // get json response device token
        final String deviceToken = response.getString("deviceToken");
        // check response device token
        if (!DeviceUpdater.isSha256Hex(deviceToken)
                || !deviceId.matches("[a-fA-F0-9-]{36}")) {
            // deviceId must be 36 characters of hex digits or hyphens, the length of a hyphenated
            // UUID. On failure nothing is stored and the method returns normally.
            Logger.warn("Invalid activation response");
            return;
        }
        // get cipher object
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // encrypt with aes key
        cipher.init(Cipher.ENCRYPT_MODE, DeviceUpdater.getOrCreateKey());
        // get iv
        final byte[] iv =
                cipher.getIV();
        // encrypt device token
        final byte[] encrypted = cipher.doFinal(deviceToken.getBytes(StandardCharsets.UTF_8));
        // check iv length
        if (iv.length != 12) {
            // loadActivationToken reads the IV back at a fixed 12-byte offset. Any other length is
            // rejected before saving. The IV comes from the cipher because keystore keys choose
            // their own IV on encryption.
            Logger.warn("Invalid encryption");
            return;
        }
        // get combined iv+encrypted
        final byte[] combined = new byte[iv.length + encrypted.length];
        // The stored layout is the IV followed by the ciphertext and its 16-byte GCM tag. A
        // 64-character token yields 12 + 64 + 16 = 92 bytes, stored as 124 Base64 characters.
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
        // commit writes synchronously and reports success, so the token and the id are saved in
        // one edit. A failure is only logged and nothing is thrown.
        boolean success = this.preferences.edit()
                .putString("encrypted", Base64.encodeToString(combined, Base64.NO_WRAP))
                .putString("id", deviceId)
                .commit();
        // check if all success
        if (!success) {
            Logger.warn("Activation storage failed");
        }
    }

    /**
     * Reverses enroll. It returns an empty string when nothing is stored and null when the data is
     * too short or does not decrypt to a 64-hex token. A failed GCM authentication throws
     * BadPaddingException.
     */
    public final String loadActivationToken()
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException, BadPaddingException,
                   IllegalBlockSizeException, IOException, UnrecoverableKeyException, CertificateException, KeyStoreException {
        // get cipher text from preferences
        final String cipherText = this.preferences.getString("encrypted", "");
        // check if cipher text is empty
        if (cipherText.isEmpty()) {
            return "";
        }
        // decode cipher text
        final byte[] combined = Base64.decode(cipherText, Base64.NO_WRAP);
        // check cipher text length
        if (combined.length < 29) {
            // 29 = a 12-byte IV + a 16-byte tag + at least one ciphertext byte.
            Logger.warn("Invalid saved activation");
            return null;
        }
        // decrypt cipher text
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is taken from bytes 0 to 11. The 128-bit tag length matches the 16-byte tag
        // appended during encryption.
        cipher.init(
                Cipher.DECRYPT_MODE, DeviceUpdater.getOrCreateKey(),
                new GCMParameterSpec(128, combined, 0, 12)
        );
        // decrypt cipher text
        final String token = new String(cipher.doFinal(combined, 12, combined.length - 12),
                StandardCharsets.UTF_8);
        // Successful decryption does not prove the format, so the token is checked again.
        if (!DeviceUpdater.isSha256Hex(token)) {
            Logger.warn("Invalid saved activation");
            return null;
        }
        return token;
    }

    /**
     * Checks the announced update before any download. Each rejection throws an UpdateException
     * with its own code, while JSON, URI or package lookup errors propagate and downloadUpdate
     * wraps them as U03.
     */
    public final void validateUpdateInfo(final JSONObject update)
            throws PackageManager.NameNotFoundException, URISyntaxException, NoSuchAlgorithmException,
            JSONException, UpdateException {
        if (!this.context.getPackageName().equals(update.getString("packageName"))) {
            throw new UpdateException(
                    "U01: اسم الحزمة في بيانات الإصدار غير مطابق");
        }
        // The announced certificate digest must equal the pinned value exactly, including its
        // lowercase form.
        if (!DeviceUpdater.SIGNING_CERTIFICATE_SHA256.equals(
                update.getString("certificateSha256"))) {
            throw new UpdateException(
                    "U02: بصمة شهادة الإصدار في اللوحة غير مطابقة");
        }
        if (!DeviceUpdater.isSha256Hex(update.getString("apkSha256"))) {
            throw new UpdateException("U03: بيانات الإصدار أو رقمه غير صالحة");
        }
        final long announcedVersionCode = update.getLong("versionCode");
        final PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(
                this.context.getPackageName(),
                0
        );
        final long currentVersionCode =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? packageInfo.getLongVersionCode()
                        : packageInfo.versionCode;
        // The announced versionCode must be newer than the installed one and at most
        // 2,100,000,000. sizeBytes must lie between 1 and 104,857,600. For example, installed 41
        // and announced 41 is rejected as not newer.
        if (announcedVersionCode <= currentVersionCode || announcedVersionCode > 2_100_000_000L ||
                update.getLong("sizeBytes") <= 0L ||
                update.getLong("sizeBytes") > DeviceUpdater.MAXIMUM_APK_BYTES) {
            throw new UpdateException("U03: بيانات الإصدار أو رقمه غير صالحة");
        }
        // Also refuses any update when the running app itself is not signed by the pinned
        // certificate.
        final String installedSha256 = DeviceUpdater.computeCertificateDigest(
                this.context.getPackageManager().getPackageInfo(this.context.getPackageName(),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                ? PackageManager.GET_SIGNING_CERTIFICATES
                                : PackageManager.GET_SIGNATURES)
        );
        if (!DeviceUpdater.SIGNING_CERTIFICATE_SHA256.equals(installedSha256)) {
            throw new UpdateException("U04: شهادة التطبيق المثبت غير مطابقة");
        }
        // java.net.URI throws URISyntaxException on a malformed string, which downloadUpdate
        // reports as U03.
        final URI downloadUri = new URI(update.getString("apkUrl"));
        // && binds tighter than ||, so the port clause rejects only an explicit port other than
        // 443. getPort returns -1 when no port is given.
        if (!"https".equalsIgnoreCase(downloadUri.getScheme()) ||
                downloadUri.getHost() == null ||
                downloadUri.getUserInfo() != null ||
                downloadUri.getFragment() != null ||
                downloadUri.getPort() != -1 && downloadUri.getPort() != 443) {
            throw new UpdateException("U05: رابط التحديث غير صالح");
        }
    }

    /**
     * Follows up to five redirects by hand, each hop staying on the initial host and port. It
     * returns the first 200 response still open, and the caller must read and close it.
     */
    public final Response followDownloadRedirects(String initialUrl) throws UpdateException, IOException {
        HttpUrl httpUrl = null;
        try {
            // An IllegalArgumentException while parsing leaves httpUrl null, which becomes U05
            // below.
            httpUrl = HttpUrl.get(initialUrl);
        } catch (final IllegalArgumentException ignored) {}
        if (httpUrl == null || !httpUrl.isHttps()) {
            throw new UpdateException("U05: رابط التحديث غير صالح");
        }
        HttpUrl currentUrl = httpUrl;
        // Indexes 0 to 5 allow six requests: the initial one plus five redirects. A sixth redirect
        // leaves the loop and ends in the repeated-redirect error.
        for (int index = 0; index <= 5; index++) {
            final Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(currentUrl);
            requestBuilder.header("Accept", "application/vnd.android.package-archive, application/octet-stream, */*");
            // Requesting identity encoding matches the Content-Encoding check in downloadUpdate.
            requestBuilder.header("Accept-Encoding", "identity");
            requestBuilder.header("Cache-Control", "no-cache");
            final Request request = requestBuilder.build();
            final Response response = this.downloadClient.newCall(request).execute();
            final int code = response.code();
            // Only 301, 302, 303, 307 and 308 count as redirects. Any other non-200 code,
            // including other 2xx codes, is closed and raised as U07 with the status.
            final boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM ||
                    code == HttpURLConnection.HTTP_MOVED_TEMP ||
                    code == HttpURLConnection.HTTP_SEE_OTHER ||
                    code == 307 ||
                    code == 308;
            if (!redirect) {
                if (code == HttpURLConnection.HTTP_OK) return response;
                response.close();
                throw new UpdateException(
                        "U07: خادم التنزيل HTTP " + code);
            }
            final String location = response.header("Location");
            // Closed before the next hop so each intermediate connection is released.
            response.close();
            HttpUrl nextUrl;
            // A redirect with no Location leaves nextUrl null, which the check below turns into
            // U06.
            if (location == null) {
                nextUrl = null;
            } else {
                HttpUrl.Builder locationBuilder;
                try {
                    // A relative Location resolves against the current URL, not the initial one.
                    locationBuilder = currentUrl.newBuilder(location);
                } catch (final IllegalArgumentException exception) {
                    locationBuilder =
                            null;
                }
                nextUrl = locationBuilder != null ? locationBuilder.build() : null;
            }
            // Host and port are compared with the initial URL rather than the previous hop, so a
            // chain cannot drift to another host over several redirects.
            currentUrl = nextUrl;
            // only follow redirects to the same https host and port without credentials or fragment
            if (currentUrl == null || !currentUrl.isHttps() ||
                    !httpUrl.host().equals(currentUrl.host()) ||
                    httpUrl.port() != currentUrl.port() ||
                    !currentUrl.encodedUsername().isEmpty() ||
                    !currentUrl.encodedPassword().isEmpty() ||
                    currentUrl.fragment() != null) {
                throw new UpdateException(
                        "U06: إعادة توجيه التنزيل إلى عنوان غير معتمد");
            }
        }
        throw new UpdateException("U06: إعادة توجيه متكررة");
    }

    /**
     * Posts the payload as JSON to the fixed API base plus path and returns the parsed reply. A
     * non-null authorization is sent as a bearer token, and enroll passes null because it has no
     * token yet.
     */
    public final JSONObject postJson(final String path, String authorization,
                          final JSONObject payload) throws IOException, JSONException {
        try {
            final Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(System.getProperty("cinema.deviceApiBase", "https://device-api.example") + path);
            final String json = payload.toString();
            Charset charset = StandardCharsets.UTF_8;
            MediaType mediaType = DeviceUpdater.JSON_MEDIA_TYPE;
            if (mediaType != null) {
                // JSON_MEDIA_TYPE already names UTF-8, so its declared charset is used. The append
                // branch matters only if that constant lacks a charset.
                final Charset declaredCharset = mediaType.charset(null);
                if (declaredCharset == null) {
                    // append utf-8 charset when the media type has none
                    try {
                        mediaType = MediaType.get(mediaType + "; charset=utf-8");
                    } catch (final IllegalArgumentException exception) {
                        mediaType = null;
                    }
                } else {
                    charset = declaredCharset;
                }
            }
            final byte[] bytes = json.getBytes(charset);
            requestBuilder.method("POST", RequestBody.create(bytes, mediaType, 0, bytes.length));
            requestBuilder.header("Accept", "application/json");
            if (authorization != null) {
                requestBuilder.header("Authorization", "Bearer " + authorization);
            }
            final Request request = requestBuilder.build();
            try (final Response response = this.apiClient.newCall(request).execute();) {
                // A non-successful status surfaces as HttpStatusException carrying the code. The
                // response is still closed by try-with-resources.
                if (!response.isSuccessful()) {
                    throw new HttpStatusException(response.code());
                }
                final ResponseBody body = response.body();
                // The 64 KiB cap is applied to the declared length first and again while reading,
                // because the declared length can be absent, negative or smaller than the real
                // body.
                if (body == null || body.contentLength() > (long) (64 * 1024)) {
                    throw new IOException("Invalid response");
                }
                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try (InputStream inputStream = body.byteStream();) {
                    final byte[] buffer =
                            new byte[4096];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        // Checks before writing, so the buffer never exceeds 65,536 bytes. For
                        // example, 65,000 bytes held plus a 4,096-byte read throws.
                        if (outputStream.size() + length > (64 * 1024)) {
                            throw new IOException("Response too large");
                        }
                        outputStream.write(buffer, 0, length);
                    }
                }
                // Decodes the collected bytes as UTF-8. A body that is not a JSON object throws
                // JSONException.
                return new JSONObject(outputStream.toString("UTF-8"));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Accepts exactly 64 lowercase hex digits. Uppercase, null or any other length gives false.
     */
    public static boolean isSha256Hex(final String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    public static String toHex(final byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (int index = 0; index < bytes.length; index++) {
            // & 0xff stops sign extension: byte -1 becomes 255 and prints as ff instead of
            // ffffffff.
            builder.append(String.format(Locale.US, "%02x", bytes[index] & 0xff));
        }
        return builder.toString();
    }

    public static String computeCertificateDigest(final PackageInfo packageInfo)
            throws NoSuchAlgorithmException {
        if (packageInfo == null) {
            Logger.warn("Invalid package");
            return null;
        }
        Signature[] signatures =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? packageInfo.signingInfo == null
                        ? null
                        : packageInfo.signingInfo.getApkContentsSigners()
                        : packageInfo.signatures;
        // Zero or several signers give null, which never equals the pinned digest, so such
        // packages fail every certificate check.
        if (signatures == null || signatures.length != 1) {
            Logger.warn("Invalid signer");
            return null;
        }
        // Hashes the signer's encoded certificate bytes and renders the result as 64 lowercase hex
        // characters.
        return DeviceUpdater.toHex(
                MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())
        );
    }

    public static SecretKey getOrCreateKey()
            throws KeyStoreException, IOException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, UnrecoverableKeyException {
        // get key store
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must run before an AndroidKeyStore instance can be queried.
        keyStore.load(null);
        // check if key exists
        if (keyStore.containsAlias(DeviceUpdater.ANDROID_KEY_ALIAS)) {
            // Reuses the existing key, so tokens encrypted earlier stay decryptable.
            return (SecretKey) keyStore.getKey(DeviceUpdater.ANDROID_KEY_ALIAS, null);
        }
        // get key generator
        final KeyGenerator keyGen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM without padding matches the AES/GCM/NoPadding cipher used by enroll and
        // loadActivationToken. Such keys make the cipher choose its own IV on encryption, which is
        // why enroll reads it back with getIV.
        keyGen.init(
                new KeyGenParameterSpec.Builder(
                        DeviceUpdater.ANDROID_KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()
        );
        // generate key
        return keyGen.generateKey();
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so any throwable, checked or not, is thrown
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
