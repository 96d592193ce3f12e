package com.cytalia.adm.nga.sdk.authentication;

import com.hpe.adm.nga.sdk.APIMode;

import java.util.Optional;

/**
 * Base of the authentications that carry an {@link APIMode} and name the keys
 * of their id and secret
 */
abstract class ModedAuthentication {

    private final APIMode apiMode;

    /**
     * The constructor for a {@link ModedAuthentication} instance
     *
     * @param apiMode the {@link APIMode} of the Authentication, may be null
     */
    ModedAuthentication(APIMode apiMode) {
        this.apiMode = apiMode;
    }

    /**
     * @return the name of the key that carries the id
     */
    protected abstract String getAuthenticationIdKey();

    /**
     * @return the name of the key that carries the secret
     */
    protected abstract String getAuthenticationSecretKey();

    /**
     * Gets the {@link APIMode} of the Authentication instance
     *
     * @return the {@link Optional} {@link APIMode} value
     */
    public Optional<APIMode> getAPIMode() {
        return Optional.ofNullable(apiMode);
    }
}
