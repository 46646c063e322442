package unnamed;

/** Told whether a sign-in flow (cloud, Facebook, Twitter) ended signed in. */
interface AuthCallback {
    void onResult(boolean authenticated);
}
