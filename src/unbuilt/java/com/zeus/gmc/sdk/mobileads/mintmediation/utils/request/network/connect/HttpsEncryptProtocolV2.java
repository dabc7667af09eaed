/*
 * Encrypts outgoing HTTP requests and decrypts their responses under protocol "2", version "2.4".
 * On encrypt, KeyHolder lazily creates one symmetric key and a key id that later requests reuse.
 * RequestEncryptImpl then packs the method, query, selected headers and body into a JSON object,
 * encrypts it with that key and sends it as a POST body. Finally the key is encrypted with the
 * server's public key and placed in the X-MI-XKEY header, next to the flag, protocol and version
 * headers. On decrypt, a response whose X-MI-XFLAG is "1" has its body decrypted with the same
 * KeyHolder key, so a response is only readable while that key is unchanged.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.connect;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.EncryptUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.Gzip;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.IOUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.crash.CrashUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.ByteRequestBody;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.Headers;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.Request;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.RequestBody;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.Response;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.ResponseBody;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.StreamBody;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class HttpsEncryptProtocolV2 implements HttpsEncryptProtocol {
    private static final String NAME_X_MI_XFLAG = "X-MI-XFLAG";
    private static final String VALUE_REQ_1_RESP_1 = String.valueOf(1);
    private static final String VALUE_REQ_1_RESP_0 = String.valueOf(2);
    private static final String VALUE_REQ_0_RESP_0 = String.valueOf(4);

    private static final String NAME_X_MI_XKEY = "X-MI-XKEY";

    private static final String NAME_X_MI_XPROTOCOL = "X-MI-XPROTOCOL";
    private static final String X_PROTOCOL = "2";

    private static final String NAME_X_MI_XVERSION = "X-MI-XVERSION";
    private static final String X_VERSION = "2.4";

    /**
     * Names of request headers copied into the encrypted JSON; while empty, the "headers" object
     * in the payload is always empty.
     */
    private final String[] ENCRYPT_HEADER = {};

    /**
     * Query keys kept in the plain URL after the rest of the query moves into the payload; while
     * empty, the sent URL carries no query at all.
     */
    private final String[] RESERVE_QUERY_KEYS = {};

    private final RequestEncryptImpl mRequestEncryptImpl = new RequestEncryptImpl(ENCRYPT_HEADER, RESERVE_QUERY_KEYS);

    private final KeyHolder mKeyHolder = new KeyHolder();

    @Override
    public Request encrypt(Request request, byte[] serverPublicKeyEncoded) {
        if (!request.isEncryptBody()) {
            return null;
        }
        Request newRequest = encryptRequestBody(request);
        // The body is encrypted before the key header is built because encryptRequestBody is what
        // makes sure a secret key exists.
        if (newRequest != null && encryptSecretKey(newRequest, serverPublicKeyEncoded)) {
            return newRequest;
        }
        return null;
    }

    private Request encryptRequestBody(Request request) {
        mKeyHolder.genKeyAndIdIfNeed();
        if (mKeyHolder.isSecretKeyEmpty()) {
            return null;
        }
        try {
            return mRequestEncryptImpl.encryptRequest(request, mKeyHolder.mEncryptBodyKey, mKeyHolder.mEncryptBodyIv);
        } catch (Exception e) {
            CrashUtil.getSingleton().saveException(e);
        }
        return null;
    }

    private boolean encryptSecretKey(Request request, byte[] serverPublicKeyEncoded) {
        if (request == null || serverPublicKeyEncoded == null) {
            return false;
        }
        boolean result = false;
        Headers headers = request.getHeaders();
        try {
            // Null here means no secret key is available, which leaves result false so the finally
            // block strips the headers.
            String keyHeaderValue = mKeyHolder.getEncryptedSecretKeyFor(serverPublicKeyEncoded);
            if (keyHeaderValue != null) {
                headers.set(NAME_X_MI_XKEY, keyHeaderValue);
                headers.set(NAME_X_MI_XFLAG, VALUE_REQ_1_RESP_1);
                headers.set(NAME_X_MI_XPROTOCOL, X_PROTOCOL);
                headers.set(NAME_X_MI_XVERSION, X_VERSION);
                result = true;
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().saveException(e);
        } finally {
            // Removing all four headers on failure keeps a request from leaving with a partial
            // set, for example a flag without a key.
            if (!result) {
                headers.remove(NAME_X_MI_XKEY);
                headers.remove(NAME_X_MI_XFLAG);
                headers.remove(NAME_X_MI_XPROTOCOL);
                headers.remove(NAME_X_MI_XVERSION);
            }
        }
        return result;
    }

    @Override
    public Response decrypt(Response response) {
        // Responses lacking a body or headers pass through unchanged, as do those whose flag is
        // missing, empty or any value other than "1".
        if (response == null || response.body() == null || response.headers() == null) {
            return response;
        }
        String value = response.headers().getFirst(NAME_X_MI_XFLAG);
        if (value == null || value.isEmpty()) {
            return response;
        }
        if (VALUE_REQ_1_RESP_1.equals(value)) {
            return decryptBody(response);
        } else {
            return response;
        }
    }

    /**
     * Reads the whole body into memory, decrypts it with the shared key and IV, and returns a new
     * response backed by the plain bytes.
     */
    private Response decryptBody(Response response) {
        ResponseBody body = response.body();
        if (body == null) {
            return response;
        }
        boolean savedBody = false;
        byte[] originBytes = null;
        BufferedInputStream inputStream = null;
        Headers headers = response.headers();
        try {
            inputStream = body.stream();
            originBytes = IOUtil.toByteArray(inputStream);
            savedBody = true;
            byte[] decryptedBytes = EncryptUtil.decryptServerData(originBytes, mKeyHolder.mEncryptBodyKey, mKeyHolder.mEncryptBodyIv);
            String contentEncoding = headers.getContentEncoding();
            // Gzip is undone after decryption because the compressed bytes sit inside the
            // ciphertext; the header is then removed so later readers do not try to unzip again.
            if ("gzip".equalsIgnoreCase(contentEncoding)) {
                decryptedBytes = Gzip.unGZip(decryptedBytes);
                headers.remove("Content-Encoding");
            }
            BufferedInputStream decryptedStream = new BufferedInputStream(new ByteArrayInputStream(decryptedBytes));
            return response.newResponseBuilder().body(new StreamBody(headers.getContentType(), decryptedStream)).build();
        } catch (Exception e) {
            CrashUtil.getSingleton().saveException(e);
        } finally {
            // The original stream is closed on both the success and the failure path, since its
            // bytes have either been replaced or copied into originBytes.
            IOUtil.closeQuietly(inputStream);
        }
        // decryption failed: hand back the raw body if it was read
        if (savedBody && originBytes != null) {
            BufferedInputStream originInputStream = new BufferedInputStream(new ByteArrayInputStream(originBytes));
            return response.newResponseBuilder().body(new StreamBody(headers.getContentType(), originInputStream)).build();
        }
        // Null is returned only when reading the body itself failed, as the stream is already
        // consumed and cannot be offered again.
        return null;
    }

    /**
     * Holds one symmetric key, its id and the derived body key and IV, shared by every request and
     * response of the enclosing instance.
     */
    private static class KeyHolder {
        private volatile byte[] mEncryptBodyKey;
        private volatile byte[] mEncryptBodyIv;
        // generated once and reused until cleared by a failure
        private volatile byte[] mSecretKey;
        private volatile String mSecretKeyId;

        // caches encrypted secret keys to avoid repeated public-key encryption
        private final LruCache<String, String> mEncryptedKeyCache = new LruCache<>(3);

        private final Object KEY_LOCK = new Object();

        /**
         * Re-checks emptiness under the lock so that concurrent callers create only one key; the
         * volatile fields make the result visible to the unlocked check in genKeyAndIdIfNeed.
         */
        private void genKeyAndIDLocked() {
            synchronized (KEY_LOCK) {
                try {
                    if (isSecretKeyEmpty()) {
                        mSecretKey = EncryptUtil.genSymmetricKey();
                        mSecretKeyId = UUID.randomUUID().toString().replace("-", "");
                        // The first 16 bytes become the body key and the remaining bytes the IV;
                        // with a 32-byte key, for example, the IV is bytes 16 to 31.
                        mEncryptBodyKey = Arrays.copyOfRange(mSecretKey, 0, 16);
                        mEncryptBodyIv = Arrays.copyOfRange(mSecretKey, 16, mSecretKey.length);
                    }
                } catch (Exception e) {
                    mSecretKey = null;
                    mSecretKeyId = null;
                    mEncryptBodyKey = null;
                    mEncryptBodyIv = null;
                }
            }
        }

        /**
         * The cheap unlocked check lets calls after the first skip the lock entirely.
         */
        private void genKeyAndIdIfNeed() {
            if (isSecretKeyEmpty()) {
                genKeyAndIDLocked();
            }
        }

        // return null if there is no secret key
        // so not continue encrypt http request
        private String getEncryptedSecretKeyCacheKey(byte[] serverPublicKeyEncoded) {
            if (isSecretKeyEmpty()) {
                return null;
            }
            // Combines the key id with the Base64 public key, so a different server key or a
            // regenerated secret key yields a new cache entry.
            return mSecretKeyId + Base64.encodeToString(serverPublicKeyEncoded, Base64.NO_WRAP);
        }

        private String getEncryptedSecretKeyFor(byte[] serverPublicKeyEncoded) throws Exception {
            String cacheKey = getEncryptedSecretKeyCacheKey(serverPublicKeyEncoded);
            if (cacheKey == null) {
                return null;
            }
            String entryKey = mEncryptedKeyCache.get(cacheKey);
            if (entryKey == null) {
                // The raw secret key is encrypted for the server; the header value is the key id
                // followed by the Base64 ciphertext, letting the server tell keys apart.
                byte[] cipherBytes = EncryptUtil.publicKeyEncryption(mSecretKey, serverPublicKeyEncoded);
                entryKey = mSecretKeyId + Base64.encodeToString(cipherBytes, Base64.NO_WRAP);
                mEncryptedKeyCache.put(cacheKey, entryKey);
            }
            return entryKey;
        }

        private boolean isSecretKeyEmpty() {
            return mSecretKey == null || mSecretKeyId == null || mEncryptBodyKey == null || mEncryptBodyIv == null;
        }
    }

    private static class RequestEncryptImpl {
        private static final String J_METHOD = "method";
        private static final String J_QUERY = "query";
        private static final String J_HEADERS = "headers";
        private static final String J_BODY = "body";

        private final String[] mEncryptHeaderKeys;
        private final String[] reservedQueryKeys;

        private RequestEncryptImpl(String[] encryptHeaderKeys, String[] reservedQueryKeys) {
            mEncryptHeaderKeys = encryptHeaderKeys;
            this.reservedQueryKeys = reservedQueryKeys;
        }

        /**
         * Builds a JSON object mapping each header whose name appears in mEncryptHeaderKeys to an
         * array of all its values; a header with no values still gets an empty array.
         */
        private JSONObject getEncryptHeaders(Headers headers) throws Exception {
            final JSONObject result = new JSONObject();
            String[] encryptHeaderKeys = mEncryptHeaderKeys;
            final Set<String> addedKeys = new HashSet<>();
            if (encryptHeaderKeys != null) {
                final List<String> encryptKeyList = Arrays.asList(encryptHeaderKeys);
                if (headers != null) {
                    for (String key : headers.names()) {
                        if (encryptKeyList.contains(key)) {
                            List<String> values = headers.values(key);
                            JSONArray array = new JSONArray();
                            if (values != null) {
                                for (String value : values) {
                                    array.put(value);
                                }
                            }
                            result.put(key, array);
                            addedKeys.add(key);
                        }
                    }
                }
            }
            return result;
        }

        Request encryptRequest(Request request, byte[] secretKeyEncoded, byte[] ivEncoded) throws Exception {
            String method = request.getRequestMethod().toString();
            String rawUrl = request.getUrl();
            String query = parseQueryFromUrl(rawUrl);
            if (query == null) {
                query = "";
            }
            String reservedQueryUrl = getUrlWithReservedQuery(rawUrl);

            RequestBody requestBody = request.getRequestBody();
            byte[] bodyBytes;
            if (requestBody != null) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                requestBody.writeTo(outputStream);
                bodyBytes = outputStream.toByteArray();
                outputStream.close();
            } else {
                // A missing body is encoded as an empty array, so the "body" field becomes an
                // empty string instead of being left out.
                bodyBytes = new byte[0];
            }
            String base64Body = Base64.encodeToString(bodyBytes, Base64.NO_WRAP);

            // A new Headers filled from the request is edited here, so the Content-Length,
            // Content-Type and Host changes below go to that copy.
            Headers headers = new Headers();
            headers.add(request.getHeaders());
            JSONObject encryptHeaders = getEncryptHeaders(headers);

            JSONObject encryptJsonObject = new JSONObject();
            encryptJsonObject.put(J_METHOD, method);
            encryptJsonObject.put(J_QUERY, query);
            encryptJsonObject.put(J_HEADERS, encryptHeaders);
            encryptJsonObject.put(J_BODY, base64Body);

            byte[] encryptJsonBytes = encryptJsonObject.toString().getBytes("UTF-8");

            byte[] cipherEncryptJsonBytes = EncryptUtil.symmetricEncryption(encryptJsonBytes, secretKeyEncoded, ivEncoded);

            String mediaType;
            if (requestBody == null) {
                // Without a request body there is no content type to keep, so a generic binary
                // type is used for the ciphertext.
                mediaType = "application/octet-stream";
            } else {
                mediaType = requestBody.contentType();
            }
            ByteRequestBody byteRequestBody = new ByteRequestBody(cipherEncryptJsonBytes, mediaType);

            //reset values for post
            headers.set("Content-Length", String.valueOf(byteRequestBody.length()));
            headers.set("Content-Type", mediaType);
            headers.set("Host", Uri.parse(reservedQueryUrl).getHost()); //after move query to body, url contains host, path and reserved query only
            return request.requestNewBuilder().url(reservedQueryUrl).method(Request.Method.POST).headers(headers).body(byteRequestBody).build();
        }

        // return null if url is empty
        private String parseQueryFromUrl(String url) {
            if (TextUtils.isEmpty(url)){
                return null;
            }
            int startIndex = url.indexOf('?') + 1;
            int endIndex = url.length();
            for (int i = startIndex; i < url.length(); i ++) {
                if (url.charAt(i) == '#') {
                    endIndex = i;
                    break;
                }
            }
            return url.substring(startIndex, endIndex);
        }

        /**
         * Rebuilds the URL from the scheme, host and path alone, then appends back only those
         * query parameters whose names are in reservedQueryKeys.
         */
        private String getUrlWithReservedQuery(String oldUrl) {
            Uri uri = Uri.parse(oldUrl);
            Uri.Builder builder = new Uri.Builder().scheme(uri.getScheme())
                    .authority(uri.getHost()).path(uri.getPath());
            Set<String> queryKeys = uri.getQueryParameterNames();
            if (queryKeys != null && !queryKeys.isEmpty()) {
                Set<String> reservedKeys = new HashSet<>(Arrays.asList(reservedQueryKeys));
                for (String key : queryKeys) {
                    if (reservedKeys.contains(key)) {
                        // getQueryParameter returns the first value, so a reserved key repeated in
                        // the original URL is kept once.
                        builder.appendQueryParameter(key, uri.getQueryParameter(key));
                    }
                }
            }
            return builder.build().toString();
        }
    }
}
