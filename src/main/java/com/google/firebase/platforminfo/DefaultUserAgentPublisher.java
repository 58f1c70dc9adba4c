/*
 * Builds the user-agent string that lists library names and versions. component() registers
 * UserAgentPublisherFactory as the factory, which passes the container's set of LibraryVersion
 * entries and the global registrar to the constructor. The constructor joins the set once, while
 * getUserAgent() appends whatever the registrar holds at call time.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {
    private final String userAgent;
    /**
     * Kept as a reference because its versions are read on each getUserAgent() call.
     */
    private final GlobalLibraryVersionRegistrar registrar;

    /**
     * The entries are joined once here, so later changes to the set do not affect getUserAgent().
     */
    DefaultUserAgentPublisher(Set<LibraryVersion> set, GlobalLibraryVersionRegistrar registrar) {
        userAgent = toUserAgent(set);
        this.registrar = registrar;
    }

    // Joins the entries as "name/version" pairs separated by spaces.
    private static String toUserAgent(Set<LibraryVersion> set) {
        // Entries a with version 1 and b with version 2 give "a/1 b/2", and an empty set gives "".
        // The order is the set iterator's.
        StringBuilder builder = new StringBuilder();
        Iterator<LibraryVersion> iterator = set.iterator();
        while (iterator.hasNext()) {
            LibraryVersion libraryVersion = iterator.next();
            builder.append(libraryVersion.getLibraryName());
            builder.append('/');
            builder.append(libraryVersion.getVersion());
            // The space goes only between entries, so the string never ends with one.
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    /**
     * Declares UserAgentPublisher with a dependency on the set of library versions, produced by
     * UserAgentPublisherFactory.
     */
    public static Component<UserAgentPublisher> component() {
        Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(UserAgentPublisherFactory.getInstance());
        return builder.build();
    }

    @Override
    public String getUserAgent() {
        // The registrar's set is read on every call. If the constructor's set was empty, the
        // result starts with a space.
        if (registrar.getRegisteredVersions().isEmpty()) {
            return userAgent;
        }
        return userAgent + ' ' + toUserAgent(registrar.getRegisteredVersions());
    }
}
