// Stand-in for Firebase components' Component and its Builder (com.google.firebase.components,
// named e_2 and e_2.a_2 by the callers): an interface, its dependencies and its factory.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

public final class e_2<T> {
    private final Class<T> anInterface;
    private final List<q> dependencies;
    private final i factory;

    private e_2(Class<T> anInterface, List<q> dependencies, i factory) {
        this.anInterface = anInterface;
        this.dependencies = dependencies;
        this.factory = factory;
    }

    /**
     * builder.
     */
    public static <T> a_2<T> a(Class<T> anInterface) {
        return new a_2<>(anInterface);
    }

    public static final class a_2<T> {
        private final Class<T> anInterface;
        private final List<q> dependencies = new ArrayList<>();
        private i factory;

        private a_2(Class<T> anInterface) {
            this.anInterface = anInterface;
        }

        /**
         * add.
         */
        public a_2<T> a(q dependency) {
            dependencies.add(dependency);
            return this;
        }

        /**
         * factory.
         */
        public a_2<T> a(i factory) {
            this.factory = factory;
            return this;
        }

        /**
         * build.
         */
        public e_2<T> b() {
            return new e_2<>(anInterface, new ArrayList<>(dependencies), factory);
        }
    }
}
