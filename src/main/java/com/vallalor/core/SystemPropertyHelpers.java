/*
 * Returns the system property under name, or under alias when name is unset.
 */
package com.vallalor.core;

public class SystemPropertyHelpers {
    public static String getSystemPropertyWithAlias(String name, String alias) {
        String property = System.getProperty(name);

        return property != null ? property : System.getProperty(alias);
    }
}
