package com.cytalia.adm.nga.sdk.authentication;

import com.hpe.adm.nga.sdk.APIMode;

import java.util.Optional;

/**
 * The interface definition for an authentication instance
 */
public interface Authentication {
    /**
     * Gets the {@link String} representation of the {@link Authentication}
     * For REST requests this is the format : '<id>:<secret>'
     *
     * @return a {@link String} that represents this {@link Authentication}
     */
    String getAuthenticationString();

    /**
     * Gets the {@link APIMode} of the {@link Authentication} instance
     * E.g. 'UIAPI', 'REST API', 'Admin API', 'Workflow API'
     *
     * @return the {@link Optional} {@link APIMode} value
     */
    Optional<APIMode> getAPIMode();
}
