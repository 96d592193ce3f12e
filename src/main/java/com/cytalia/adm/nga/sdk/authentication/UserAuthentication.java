package com.cytalia.adm.nga.sdk.authentication;

import com.hpe.adm.nga.sdk.APIMode;

/**
 * User-based counterpart of ClientAuthentication. Its final keys fix "user"/"password" for every
 * subclass, and only classes in this package can extend it.
 */
abstract class UserAuthentication extends ModedAuthentication implements Authentication {

    /**
     * The constructor for a {@link UserAuthentication} instance
     *
     * @param apiMode the {@link APIMode} of the Authentication
     */
    UserAuthentication(APIMode apiMode) {
        super(apiMode);
    }

    @Override
    protected final String getAuthenticationIdKey() {
        return "user";
    }

    @Override
    protected final String getAuthenticationSecretKey() {
        return "password";
    }
}
