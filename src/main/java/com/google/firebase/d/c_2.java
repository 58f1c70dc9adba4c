package com.google.firebase.d;

import com.google.firebase.components.q;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements g {
    private final String a;
    private final d_2 b;

    /**
     * The entries are joined once here, so later changes to the set do not affect a().
     */
    c_2(Set<e_2> set, d_2 registrar) {
        a = a(set);
        b = registrar;
    }

    // Joins the entries as "first/second" pairs separated by spaces.
    private static String a(Set<e_2> set) {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            e_2 heartBeatInfo = (e_2) iterator.next();
            builder.append(heartBeatInfo.a());
            builder.append('/');
            builder.append(heartBeatInfo.b());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    /**
     * Declares g with a dependency on the set of e_2 entries, produced by the b_2 factory.
     */
    public static com.google.firebase.components.e_2<g> b() {
        com.google.firebase.components.e_2.a_2 builder = com.google.firebase.components.e_2.a(g.class);
        builder.a(q.c(e_2.class));
        builder.a(b_2.a());
        return builder.b();
    }

    @Override
    public String a() {
        // The registrar's set is read on every call. If the constructor's set was empty, the
        // result starts with a space.
        if (b.b().isEmpty()) {
            return a;
        }
        return a + ' ' + a(b.b());
    }
}
