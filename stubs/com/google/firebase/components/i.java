// Stand-in for Firebase components' ComponentFactory (com.google.firebase.components, named i by
// the callers): builds a component's instance from the container.
package com.google.firebase.components;

public interface i {
    /**
     * create.
     */
    Object a(f_2 container);
}
