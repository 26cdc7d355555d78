package com.cydato.mcp.vault;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces {@code ${vault://key}} references with the secrets a {@link SecretProvider} holds.
 */
public class SecretResolver {

    private static final Pattern VAULT_REF = Pattern.compile("\\$\\{vault://([^}]+)}");

    private final SecretProvider provider;

    public SecretResolver(SecretProvider provider) {
        this.provider = provider;
    }

    public static boolean containsVaultRef(String value) {
        return value != null && VAULT_REF.matcher(value).find();
    }

    /**
     * Replaces every reference in the value with its secret.
     */
    public String resolveString(String value) {
        if (value == null) return null;
        Matcher m = VAULT_REF.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(provider.getSecret(m.group(1))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns a copy of the map with its string values resolved, nested maps and lists included.
     */
    public Map<String, Object> resolveMap(Map<String, Object> map) {
        Map<String, Object> resolved = new LinkedHashMap<>();
        map.forEach((k, v) -> resolved.put(k, resolveValue(v)));
        return resolved;
    }

    @SuppressWarnings("unchecked")
    private Object resolveValue(Object value) {
        if (value instanceof String s) return resolveString(s);
        if (value instanceof Map<?, ?> m) return resolveMap((Map<String, Object>) m);
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object item : list) out.add(resolveValue(item));
            return out;
        }
        return value;
    }
}
