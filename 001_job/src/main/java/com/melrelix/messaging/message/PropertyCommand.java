package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import java.util.List;

/** {@link PropertyCommand} creates or deletes the property set of a name. */
public class PropertyCommand extends Command {
    /** {@link Action} - what to do. */
    public enum Action { CREATE, DELETE }

    /** {@link PropertyCommand#PropertyCommand(Name, List, Action)}. */
    public PropertyCommand(Name name, List<Property> properties, Action action) {
        this(name, action);
        properties.forEach(p -> json.append("properties", p.toJSON(true)));
    }

    /** {@link PropertyCommand#PropertyCommand(Name, Action)}. */
    public PropertyCommand(Name name, Action action) {
        super("property", action, "name", name.toString());
    }
}
