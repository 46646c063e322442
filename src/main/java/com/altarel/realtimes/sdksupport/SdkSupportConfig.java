package com.altarel.realtimes.sdksupport;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * SDK versions whose invocations SpringBoard refuses (result 3). An invocation that names no
 * SDK_VERSION comes from an SDK older than the handshake and is refused too.
 */
public final class SdkSupportConfig {
    public static final Set<String> UNSUPPORTED_VERSIONS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList((String) null)));

    private SdkSupportConfig() {
    }
}
