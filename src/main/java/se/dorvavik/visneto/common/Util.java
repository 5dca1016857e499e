/*
 * Static helpers for an Android client: hex and URL encoding, an activation check built on hashes
 * of the device MAC address, network and version queries, and HTTP(S) connection setup. For TLS,
 * downloadTrustedCA fetches a CA file into the app's external documents folder.
 * getDownloadTrustedCAAsInputStream reads that file back, and createTrustManagers turns it into a
 * key store, falling back to the bundled asset when the file is missing. getSecureConnection plugs
 * the result into a socket factory, adds a verifier bound to the target host and sets a Basic auth
 * header. State is shared through default SharedPreferences keys and the downloaded file, whose
 * names and settings come from Configuration.
 */
package se.dorvavik.visneto.common;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import se.dorvavik.visneto.network.TlsSocketFactoryCompat;

public class Util {

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first, e.g. 0xAB gives v 171, 171
     * >>> 4 = 10 gives 'A' and 171 & 0x0F = 11 gives 'B', so the output is always twice the input
     * length.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so -1 becomes 255 and prints
            // FF instead of indexing the table with a negative value.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Decodes with the configured character set, which must match the one urlEncode used; '+'
     * decodes to a space.
     */
    public static String urlDecode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, Configuration.getCharacterEncoding());
    }

    /**
     * Produces form encoding, with spaces turned into '+', in the configured character set; throws
     * if that set name is unknown.
     */
    public static String urlEncode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, Configuration.getCharacterEncoding());
    }

    /**
     * Hashes the string's bytes, taken in the platform default charset, with MD5 and returns 32
     * uppercase hex digits.
     */
    public static String createLicenseToken(String scramble) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] digest = messageDigest.digest(scramble.getBytes());
        return bytesToHex(digest);
    }

    /**
     * The stored mac_token is read as a 16-character salt followed by calculateMacToken for that
     * salt, so it only matches on a device where MacAddress.read returns the same value. A missing
     * or empty token, or an unavailable digest algorithm, yields false; the token is expected to
     * have at least 16 characters.
     */
    public static boolean isActivated(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String macToken = prefs.getString("mac_token", null);
        if (macToken == null || macToken.isEmpty()) {
            return false;
        }

        try {
            String random = macToken.substring(0, 16);
            String calculatedMacToken = calculateMacToken(context, random);
            return macToken.equals(random+calculatedMacToken);
        } catch (NoSuchAlgorithmException e) {
            VLog.printStackTrace(e);
        }
        return false;
    }

    /**
     * Digests MacAddress.read() followed by the salt with the algorithm named by Configuration;
     * isActivated compares the stored token with the salt plus this hex string.
     */
    public static String calculateMacToken(Context context, String random) throws NoSuchAlgorithmException {

        String cryptoAlgorithm = Configuration.getCryptoAlgorithm();

        MessageDigest messageDigest = MessageDigest.getInstance(cryptoAlgorithm);
        StringBuilder text = new StringBuilder(MacAddress.read()).append(random);
        byte[] digest = messageDigest.digest(text.toString().getBytes());
        return bytesToHex(digest);
    }


    /**
     * False both when there is no active network, so the info is null, and when one exists but is
     * not connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * Enqueues an asynchronous DownloadManager download of the CA file under the configured name
     * and returns at once; a syntactically invalid URL makes it return without doing anything.
     */
    public static void downloadTrustedCA(Context context, String downloadURL) {
        try {
            new URL(downloadURL);
        } catch (MalformedURLException exception) {
            // Invalid URL.
            return;
        }

        File existingFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), Configuration.getDownloadedCertificateFilename());
        // The old copy is deleted before enqueueing, so until the download finishes the readers
        // below find no file and createTrustManagers uses the bundled asset.
        existingFile.delete();

        Uri uri = Uri.parse(downloadURL);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(uri);
        // Disallowing roaming means the download will not run while the device is roaming.
        req.setAllowedOverRoaming(false);
        req.setTitle("Update trusted CA");
        req.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOCUMENTS, Configuration.getDownloadedCertificateFilename());
        req.setVisibleInDownloadsUi(true);
        dm.enqueue(req);
    }

    /**
     * Returns the downloaded file as text, with every line ended by '\n', or an empty string if
     * the file is missing or unreadable.
     */
    public static String getDownloadTrustedCA(Context context) {
        StringBuilder text = new StringBuilder();
        try {
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), Configuration.getDownloadedCertificateFilename());
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return text.toString();
    }

    /**
     * Same read as getDownloadTrustedCA, but signals failure with null, which createTrustManagers
     * uses to pick the bundled asset; the text is re-encoded with the platform default charset.
     */
    public static ByteArrayInputStream getDownloadTrustedCAAsInputStream(Context context) {
        StringBuilder text = new StringBuilder();
        try {
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), Configuration.getDownloadedCertificateFilename());
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        }
        catch (Exception e) {
            return null;
        }
        return new ByteArrayInputStream(text.toString().getBytes());
    }



    /**
     * Builds a key store from every certificate in the downloaded CA file, or in the bundled asset
     * when that file can't be read, and wraps it in a UnifiedTrustManager. Any exception on the
     * way, such as an unparsable file or a missing asset, is caught, and a UnifiedTrustManager
     * built with null is returned instead.
     */
    public static UnifiedTrustManager createTrustManagers(Context context) throws KeyStoreException {
        try {
            InputStream in = getDownloadTrustedCAAsInputStream(context);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // Fall back to the bundled CA file when no downloaded one is available
            if (in == null) {
                in = context.getAssets().open(Configuration.getCertificateAuthorities());
            }

            Collection<? extends java.security.cert.Certificate> certificates;
            try {
                certificates = cf.generateCertificates(in);
            } finally {
                // Closing in finally releases the stream even when parsing throws.
                in.close();
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store, which must be loaded before entries
            // can be added.
            keyStore.load(null, null);

            // Aliases are numbered in parse order, e.g. visneto_trusted_ca_0,
            // visneto_trusted_ca_1, so each certificate gets its own entry.
            int i = 0;
            for (Iterator iterator = certificates.iterator(); iterator.hasNext();) {
                Certificate certificate = (Certificate) iterator.next();
                String certificateAlias = "visneto_trusted_ca_" + Integer.toString(i);
                keyStore.setCertificateEntry(certificateAlias, certificate);
                i++;
            }

            return new UnifiedTrustManager(keyStore);
        } catch (Exception e) {
        }

        return new UnifiedTrustManager(null);
    }

    /**
     * The scheme is taken from Configuration, not from the URL; when it is https, the URL must
     * itself be https or the cast in getSecureConnection fails.
     */
    public static HttpURLConnection getHttpConnection(Context context, URL url) throws KeyManagementException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        if ("https".equalsIgnoreCase(Configuration.getResourceProtocol())) {
            return getSecureConnection(context, url);
        } else {
            return (HttpURLConnection) url.openConnection();
        }
    }

    /**
     * @param context used to load the trusted CA certificates
     * @param url to connect
     * @return an https connection
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws KeyManagementException
     * @throws IOException
     */
    private static HttpsURLConnection getSecureConnection(Context context, URL url) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

        // The custom trust setup and host check are installed only when at least one CA source
        // name is configured, otherwise platform defaults apply; trust managers are rebuilt, and
        // the CA file reread, on every call.
        if (Configuration.getCertificateAuthorities() != null || Configuration.getDownloadedCertificateFilename() != null) {
            urlConnection.setSSLSocketFactory(new TlsSocketFactoryCompat(createTrustManagers(context).toArray()));
            urlConnection.setHostnameVerifier(createHostNameVerifier(url));
        }

        // Every https connection carries Basic credentials and a JSON content type; the plain path
        // in getHttpConnection sets neither.
        urlConnection.setRequestProperty("Authorization", getAuthToken());
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        return urlConnection;
    }

    /**
     * The verifier is bound to the URL it was made for, so it rejects any other hostname even when
     * that name's certificate would pass the default check.
     */
    public static HostnameVerifier createHostNameVerifier(final URL url) {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                // The same host must be used, and its certificate must be issued for it.
                return url.getHost().trim().equalsIgnoreCase(hostname.trim())
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
            }
        };
    }

    /**
     * Builds an HTTP Basic value from the configured user and password, e.g. user a and password b
     * give "a:b" and then "Basic YTpi"; NO_WRAP keeps the value on one line, as a header requires.
     */
    public static String getAuthToken() {
        StringBuilder text = new StringBuilder();
        text.append(Configuration.getClientUser())
            .append(":")
            .append(Configuration.getClientPassword());
        return "Basic " + Base64.encodeToString(text.toString().getBytes(), Base64.NO_WRAP);
    }

    /**
     * Connected means a non-empty admin_client_uuid is stored; the empty default makes a missing
     * key read as not connected.
     */
    public static boolean isConnectedToAdmin(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String adminClientUUID = prefs.getString("admin_client_uuid", "");
        return !adminClientUUID.isEmpty();
    }
}
