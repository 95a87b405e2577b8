/*
 * Checks core rules by assertion: a slash path splits into a group and a leaf name up to the root,
 * and names order by path. Settings resolve from a system property over a built-in default or the
 * caller's fallback. The last three assertions cover variable expansion and comment stripping.
 */
package com.melrelix.core;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.core.job.VariableFormatter;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CoreRulesTest {
    @Test
    void names() {
        Name name = Name.parse("/ops/ping");
        assertEquals("/ops", name.getGroup().toString());
        assertEquals("ping", name.getName());
        assertEquals(Name.ROOT, name.getGroup().getGroup());
        assertNull(Name.ROOT.getGroup());
        assertEquals("/", Name.parse("").toProto());
        assertTrue(Name.parse("/a/b").compareTo(Name.parse("/a/c")) < 0);
    }

    @Test
    void settingsAndFormatting() {
        assertEquals(3, Configs.<Integer>get(Configs.CONFIG_CONNECTION_UNLOCK_ATTEMPTS));
        System.setProperty(Configs.CONFIG_CONNECTION_UNLOCK_ATTEMPTS, "5");
        assertEquals(5, Configs.<Integer>get(Configs.CONFIG_CONNECTION_UNLOCK_ATTEMPTS));
        // Cleared so later tests in the same JVM read the default again.
        System.clearProperty(Configs.CONFIG_CONNECTION_UNLOCK_ATTEMPTS);
        assertEquals("fallback", Configs.get("MELRELIX_UNSET", "fallback"));
        assertEquals("x=1 ${y}", new VariableFormatter(Map.of("x", "1")).expand("x=${x} ${y}"));
        assertEquals("text/plain", StringUtils.stripComment(" text/plain ; charset=utf-8", ";"));
    }
}
