/*
 * A Volley HurlStack whose createConnection opens each request as an HTTPS connection that trusts
 * the single certificate read from a raw resource. It puts that certificate into a one-entry
 * KeyStore and feeds the store to a TrustManagerFactory. It then initializes a TLS SSLContext with
 * the resulting trust managers and sets that context's socket factory on the connection.
 * setContext must be called before the first request, because the resource is read through
 * context.
 */
package uy.ixtera.multimedios.utils;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import uy.ixtera.multimedios.R;

public class UrlStack extends HurlStack {

    private Context context;
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public UrlStack() {
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {

        SSLContext sslContext = null;


            CertificateFactory cf = null;
            try {
                cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = context.getResources().openRawResource(R.raw.t2voicecom); // my cert file in res/raw

                Certificate ca = cf.generateCertificate(new BufferedInputStream(caInput));

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty keystore; setCertificateEntry fails on a keystore
            // that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            sslContext = SSLContext.getInstance("TLS");
            // With no key managers, no client certificate is sent; a null random source selects
            // the default.
            sslContext.init(null, tmf.getTrustManagers(), null);

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(sslContext.getSocketFactory());

            return connection;


        } catch (Exception e)
        {
            // Any failure ends here with null returned, including a URL whose connection fails the
            // HttpsURLConnection cast.
            return null;
        }
    }
}
