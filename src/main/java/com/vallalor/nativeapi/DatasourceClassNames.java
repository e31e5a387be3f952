package com.vallalor.nativeapi;

import java.util.Arrays;
import java.util.List;

/**
 * Cloud-file class names have the form cloudfile:&lt;provider&gt;-&lt;format&gt;, e.g.
 * cloudfile:onedrive-excel; the provider is the registry key of its OAuth config.
 */
public class DatasourceClassNames {
    private static final String CLOUDFILE_PREFIX = "cloudfile:";
    private static final List<String> CLOUDFILE_PROVIDERS = Arrays.asList("box", "dropbox", "onedrive", "googledrive");

    public static boolean isValidCloudFileClass(String dsClass) {
        // The prefix is tested first because the provider lookup assumes it; the provider must
        // match in lowercase, and a class with no format, such as "cloudfile:box", also passes.
        return dsClass != null && dsClass.startsWith(CLOUDFILE_PREFIX)
                && CLOUDFILE_PROVIDERS.contains(getCloudfileProviderFromClassName(dsClass));
    }

    /** The text between the prefix and the first '-'. */
    public static String getCloudfileProviderFromClassName(String dsClass) {
        // Strips the prefix by length alone: "cloudfile:onedrive-excel" gives "onedrive-excel",
        // then "onedrive". A class shorter than the prefix throws.
        String name = dsClass.substring(CLOUDFILE_PREFIX.length());
        int dash = name.indexOf('-');
        return dash < 0 ? name : name.substring(0, dash);
    }
}
