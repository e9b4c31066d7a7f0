/*
 * Holds a version string and build date, keeping the empty-string defaults when the constructor
 * receives null for either.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class Version {
    @Label(name = "version")
    public String version = "";

    @Label(name = "builddate")
    public String builddate = "";

    public Version(String version, String builddate) {
        if (version != null)
            this.version = version;
        if (builddate != null)
            this.builddate = builddate;
    }
}
