/*
 * Fetches temporary OSS storage credentials from an auth server for the OSS SDK.
 * getFederationToken POSTs to the configured URL and reads the body as UTF-8. It passes the body
 * through the decoder from setDecoder if one is set, checks the JSON StatusCode, and builds a
 * token from the key id, secret, security token and expiration fields. Both setters may be called
 * between fetches, and each fetch uses the values current at that time.
 */
package com.cymetec.talkbang.network;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AliyunOSSAuthCredentialsProvider extends OSSFederationCredentialProvider {
    public interface AuthDecoder {
        public String decode(String jsonString);
    }

    private String mAuthServerUrl;
    private OSSAuthCredentialsProvider.AuthDecoder mDecoder;

    public AliyunOSSAuthCredentialsProvider(String authServerUrl) {
        this.mAuthServerUrl = authServerUrl;
    }

    public void setAuthServerUrl(String authServerUrl) {
        this.mAuthServerUrl = authServerUrl;
    }

    public void setDecoder(OSSAuthCredentialsProvider.AuthDecoder decoder) {
        this.mDecoder = decoder;
    }

    /**
     * Returns null when the HTTP response code is not 200. Other failures end in a
     * ClientException, because the catch wraps every exception, including the ClientException
     * thrown for a bad StatusCode and missing JSON fields.
     */
    @Override
    public OSSFederationToken getFederationToken() throws ClientException {
        try {
            URL stsUrl = new URL(this.mAuthServerUrl);
            HttpsTrustManager.allowAllSSL();
            HttpsURLConnection connection = (HttpsURLConnection) stsUrl.openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");

            InputStream input = connection.getInputStream();
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                return null;

            String jsonText = IOUtils.readStreamAsString(input, "utf-8");
            // The decoder runs before parsing, so it can turn the body into the JSON expected
            // below. Without a decoder the raw body is parsed.
            if (mDecoder != null)
                jsonText = mDecoder.decode(jsonText);
            JSONObject jsonObjs = new JSONObject(jsonText);
            // StatusCode is a field inside the JSON body, separate from the HTTP code. For
            // example, StatusCode 500 throws with the body's ErrorCode and ErrorMessage.
            int statusCode = jsonObjs.getInt("StatusCode");
            if (statusCode != 200) {
                String errorCode = jsonObjs.getString("ErrorCode");
                String errorMessage = jsonObjs.getString("ErrorMessage");
                throw new ClientException("ErrorCode: " + errorCode + "| ErrorMessage: " + errorMessage);
            }

            String ak = jsonObjs.getString("AccessKeyId");
            String sk = jsonObjs.getString("AccessKeySecret");
            String token = jsonObjs.getString("SecurityToken");
            String expiration = jsonObjs.getString("Expiration");

            return new OSSFederationToken(ak, sk, token, expiration);

        } catch (Exception e) {
            throw new ClientException(e);
        }
    }

}
