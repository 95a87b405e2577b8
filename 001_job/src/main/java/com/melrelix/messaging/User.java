package com.melrelix.messaging;

import com.melrelix.core.Name;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONObject;

/** {@link User} a logged in user: a name, roles and a home group. */
public class User {
    private final String name;
    private final Set<String> roles = new HashSet<>();
    private final Name home;

    /** {@link User#User(JSONObject)} reads the login answer's user. */
    public User(JSONObject json) {
        name = json.getString("name");
        json.getJSONArray("roles").forEach(role -> roles.add(role.toString()));
        home = Name.parse(json.getString("home"));
    }

    /** @return the name. */
    public String getName() {
        return name;
    }

    /** @return the home group. */
    public Name getHome() {
        return home;
    }

    /** @return true if the user has that role. */
    public boolean hasRole(String role) {
        return roles.contains(role);
    }
}
