/*
 * Binds a PackageReference's Include and Version.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An SDK-style package reference; Version is read as an attribute or as a child element.
 */
public class PackageReference {

    @JsonProperty("Include")
    private String include;

    @JsonProperty("Version")
    private String version;

    public String getInclude() {
        return include;
    }

    /**
     * Null when neither a Version attribute nor a Version child element is present.
     */
    public String getVersion() {
        return version;
    }
}
