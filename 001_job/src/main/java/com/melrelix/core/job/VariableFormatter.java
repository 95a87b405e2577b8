package com.melrelix.core.job;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** {@link VariableFormatter} puts variable values in place of {@code ${name}}. */
public class VariableFormatter {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)}");

    private final Map<String, String> variables;

    /** {@link VariableFormatter#VariableFormatter(Map)}. */
    public VariableFormatter(Map<String, String> variables) {
        this.variables = variables;
    }

    /** @return the text with each known variable expanded; unknown names stay. */
    public String expand(String text) {
        return VARIABLE.matcher(text)
                .replaceAll(m -> Matcher.quoteReplacement(variables.getOrDefault(m.group(1), m.group())));
    }
}
