/*
 * Uploads one local file to OSS and answers the object's URL. The two public methods only choose
 * the object key, an "image/" or "audio/" prefix plus a random UUID, and put does the rest. Each
 * call builds a new client from the endpoint, bucket and STS URL string resources, and it blocks
 * the calling thread.
 */
package com.cymetec.talkbang.network;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.cymetec.talkbang.R;

import java.io.File;
import java.util.UUID;

/**
 * Uploads files to the OSS bucket with credentials from the STS URL. Each call blocks until the
 * upload ends and answers the object's URL, or null when it fails.
 */
public class AliyunOSSUtil {
    protected static final String TAG = "AliyunOSSUtil";

    public static String uploadImage(Context context, String path) {
        // The key ignores the source file name. For example, any path becomes "image/<uuid>.jpg".
        return put(context, "image/" + UUID.randomUUID() + ".jpg", path);
    }

    public static String upload(Context context, String path) {
        // The key keeps the file name after the UUID. For example, "/data/rec/a.amr" becomes
        // "audio/<uuid>-a.amr".
        return put(context, "audio/" + UUID.randomUUID() + "-" + new File(path).getName(), path);
    }

    private static String put(Context context, String objectKey, String path) {
        String endpoint = context.getString(R.string.oss_endpoint);
        String bucket = context.getString(R.string.oss_bucket_name);
        AliyunOSSAuthCredentialsProvider provider = new AliyunOSSAuthCredentialsProvider(context.getString(R.string.sts_server_url));
        ClientConfiguration conf = new ClientConfiguration();
        // No retries, so a single failed attempt goes straight to the catch and answers null.
        conf.setMaxErrorRetry(0);
        OSSClient client = new OSSClient(context, endpoint, provider, conf);
        try {
            client.putObject(new PutObjectRequest(bucket, objectKey, path));
            // Built as endpoint, then bucket, then key, joined by "/". For example,
            // "<endpoint>/<bucket>/image/<uuid>.jpg".
            return endpoint + "/" + bucket + "/" + objectKey;
        } catch (Exception e) {
            Log.e(TAG, "upload failed", e);
            return null;
        }
    }
}
