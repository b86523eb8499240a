package gr.fenlavel.lola.Utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Universal-Image-Loader downloader that gives its HTTPS connections the trust set up by
 * Utilities.setUpSSLConn (the shipped server certificate). Before that has run, HTTPS connections
 * keep the system defaults; HTTP is unchanged.
 */
public class AuthImageDownloader extends BaseImageDownloader {

    public AuthImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        if (connection instanceof HttpsURLConnection && Utilities.sslContext != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(Utilities.sslContext.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier(Utilities.hostnameVerifier);
        }
        return connection;
    }
}
