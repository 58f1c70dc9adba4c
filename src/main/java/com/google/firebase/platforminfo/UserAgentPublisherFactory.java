/*
 * Creates DefaultUserAgentPublisher instances for the component that
 * DefaultUserAgentPublisher.component() declares.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Holds no state, so one shared instance serves every call to getInstance().
 */
final class UserAgentPublisherFactory implements ComponentFactory<UserAgentPublisher> {
    private static final UserAgentPublisherFactory instance = new UserAgentPublisherFactory();

    /**
     * Private, so getInstance() is the only way to obtain it.
     */
    private UserAgentPublisherFactory() {
    }

    public static ComponentFactory<UserAgentPublisher> getInstance() {
        return instance;
    }

    @Override
    public UserAgentPublisher create(ComponentContainer container) {
        // Builds the publisher from the container's set of library versions and the global registrar.
        return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
    }
}
