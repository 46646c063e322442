package com.briretec.cloud.core.auth.listener;

import com.briretec.cloud.sdk.listener.AuthErrorListener;

/**
 * Receives the tokens of a finished partner sign-in, or its error.
 */
public interface AuthTokenListener extends AuthErrorListener {
    void onTokensReceived(String accessToken, String refreshToken);
}
