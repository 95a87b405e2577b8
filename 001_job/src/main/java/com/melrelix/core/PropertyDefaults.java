package com.melrelix.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** {@link PropertyDefaults} the properties that a new job's group hands it, the group's own first. */
public class PropertyDefaults {
    /** The property sets of the group, then of each enclosing group. */
    private final List<List<Property>> levels = new ArrayList<>();

    /** Collects the property sets of the group and its enclosing groups. */
    public PropertyDefaults(Name group, Map<Name, List<Property>> properties) {
        for (Name name = group; name != null; name = name.getGroup()) {
            levels.add(properties.getOrDefault(name, List.of()));
        }
    }

    /** @return the nearest TEMPLATE value of that name, enclosing groups included. */
    public String getTemplateValue(String name) {
        return getTemplateValue(name, true);
    }

    /** @return the nearest TEMPLATE value of that name (the group's own only unless inherit), else null. */
    public String getTemplateValue(String name, boolean inherit) {
        for (List<Property> level : inherit ? levels : levels.subList(0, 1)) {
            for (Property property : level) {
                if (property.getType() == Property.Type.TEMPLATE && property.getName().equals(name)) {
                    return property.getValue();
                }
            }
        }
        return null;
    }
}
