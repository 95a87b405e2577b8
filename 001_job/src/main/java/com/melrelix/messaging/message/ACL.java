package com.melrelix.messaging.message;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

/** {@link ACL} what one role may do on a name and below. */
public class ACL {
    /** {@link Permission} - what may be done. */
    public enum Permission { READ, WRITE, DELETE }

    private final String userRole;
    private final Set<Permission> permissions = EnumSet.noneOf(Permission.class);

    /** {@link ACL#ACL(JSONObject)} reads {@code {"role", "permissions"}}. */
    public ACL(JSONObject json) {
        userRole = json.getString("role");
        json.getJSONArray("permissions").forEach(p -> permissions.add(Permission.valueOf(p.toString())));
    }

    /** @return the role. */
    public String getUserRole() {
        return userRole;
    }

    /** @return true if it permits that. */
    public boolean permits(Permission permission) {
        return permissions.contains(permission);
    }

    /** @return the permissions as labels such as {@code Read}. */
    public List<String> getPermissionLabels() {
        List<String> labels = new ArrayList<>();
        permissions.forEach(p -> labels.add(p.name().charAt(0) + p.name().substring(1).toLowerCase()));
        return labels;
    }
}
