/*
 * A read-only holder of three server strings. The caller must split the packed ones:
 * downloadurlprefix first on ';' and then each part on ':', downloadingInfo on ':'. For example,
 * in "a:b:3" the third field, 3, is the number of passes.
 */
package com.pelverix.model;

// Download settings from the server: the backup hosts and how often to try them.
public class ConfigInfo {

    /** Backup hosts separated by ';', each "name:percent" or a plain name. */
    private String downloadurlprefix;

    private String domain;

    /** Fields separated by ':'; the third is how many passes to make over the backup hosts. */
    private String downloadingInfo;

    public String getDownloadurlprefix() {
        return downloadurlprefix;
    }

    public String getDomain() {
        return domain;
    }

    public String getDownloadingInfo() {
        return downloadingInfo;
    }
}
