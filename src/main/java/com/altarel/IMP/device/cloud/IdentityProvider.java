package com.altarel.IMP.device.cloud;

import com.altarel.IMP.device.User;

/**
 * Who is signed in to the cloud.
 */
public interface IdentityProvider {
    User getCurrentUser();
}
