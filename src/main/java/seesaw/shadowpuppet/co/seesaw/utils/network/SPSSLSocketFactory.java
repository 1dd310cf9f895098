package seesaw.shadowpuppet.co.seesaw.utils.network;

import com.loopj.android.http.MySSLSocketFactory;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * SSL socket factory handed to the async HTTP client that downloads files. It is built on the
 * library's MySSLSocketFactory with the given trust store.
 */
public class SPSSLSocketFactory extends MySSLSocketFactory {

    public SPSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);
    }
}
