package com.briretec.cloud.sdk.listener;

import com.briretec.cloud.sdk.exception.CloudAPIException;

/**
 * Told when the partner sign-in fails or is refused.
 */
public interface AuthErrorListener {
    void onError(CloudAPIException error);
}
