// Stand-in for Firebase components' Component and its Builder (com.google.firebase.components,
// named e_2 and e_2.a_2 by the callers): no registry reads a component here, so neither keeps
// its interface, dependencies or factory.
package com.google.firebase.components;

public final class e_2<T> {
    private e_2() {
    }

    /**
     * builder.
     */
    public static <T> a_2<T> a(Class<T> anInterface) {
        return new a_2<>();
    }

    public static final class a_2<T> {
        private a_2() {
        }

        /**
         * add.
         */
        public a_2<T> a(q dependency) {
            return this;
        }

        /**
         * factory.
         */
        public a_2<T> a(i factory) {
            return this;
        }

        /**
         * build.
         */
        public e_2<T> b() {
            return new e_2<>();
        }
    }
}
