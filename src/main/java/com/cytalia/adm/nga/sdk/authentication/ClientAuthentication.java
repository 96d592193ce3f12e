package com.cytalia.adm.nga.sdk.authentication;

import com.hpe.adm.nga.sdk.APIMode;

/**
 * A type of {@link ModedAuthentication} that uses "client_id" and "client_secret"
 * as its authentication keys
 */
abstract class ClientAuthentication extends ModedAuthentication implements Authentication {

    /**
     * The constructor for a {@link ClientAuthentication} instance
     *
     * @param apiMode the {@link APIMode} of the Authentication
     */
    ClientAuthentication(APIMode apiMode) {
        super(apiMode);
    }

    /**
     * Both key names are final, so every client-based mode sends "client_id"/"client_secret".
     * Subclasses differ only in the APIMode they pass up.
     */
    @Override
    protected final String getAuthenticationIdKey() {
        return "client_id";
    }

    @Override
    protected final String getAuthenticationSecretKey() {
        return "client_secret";
    }
}
