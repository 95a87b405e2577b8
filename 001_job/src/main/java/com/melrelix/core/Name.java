package com.melrelix.core;

/** {@link Name} an absolute path of a group, job, calendar or property set. */
public final class Name implements Comparable<Name> {
    /** The root group {@code /}. */
    public static final Name ROOT = new Name(null, "/");

    private final Name group;
    private final String name;

    private Name(Name group, String name) {
        this.group = group;
        this.name = name;
    }

    /** @return the {@link Name} of a path such as {@code /ops/ping}. */
    public static Name parse(String path) {
        Name result = ROOT;
        for (String part : path.split("/")) {
            if (!part.isEmpty()) result = new Name(result, part);
        }
        return result;
    }

    /** @return the enclosing group, null for {@link #ROOT}. */
    public Name getGroup() {
        return group;
    }

    /** @return the last part of the path. */
    public String getName() {
        return name;
    }

    /** @return the path. */
    public String toProto() {
        return toString();
    }

    @Override
    public String toString() {
        return group == null ? name : (group.group == null ? "/" : group + "/") + name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public int compareTo(Name that) {
        return toString().compareTo(that.toString());
    }
}
