package com.melrelix.core;

import java.util.HashMap;
import java.util.Map;

/** {@link EnumMap} pairs the constants of two enums that have the same name. */
public class EnumMap<A extends Enum<A>, B extends Enum<B>> {
    private final Map<A, B> aToB = new HashMap<>();
    private final Map<B, A> bToA = new HashMap<>();

    /** Pairs the constants of both enum classes by name. */
    public EnumMap(Class<A> typeA, Class<B> typeB) {
        for (A a : typeA.getEnumConstants()) {
            for (B b : typeB.getEnumConstants()) {
                if (a.name().equals(b.name())) {
                    aToB.put(a, b);
                    bToA.put(b, a);
                }
            }
        }
    }

    /** @return the A of that name, or null. */
    public A getA(B b) {
        return bToA.get(b);
    }

    /** @return the B of that name, or null. */
    public B getB(A a) {
        return aToB.get(a);
    }
}
