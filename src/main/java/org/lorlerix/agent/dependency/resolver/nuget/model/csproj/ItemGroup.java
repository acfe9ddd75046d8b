/*
 * Binds one ItemGroup of a csproj, collecting its Reference and PackageReference children as
 * unwrapped lists.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonMerge;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

public class ItemGroup {

    // @JsonMerge keeps every run of these elements where other elements stand between them
    @JsonProperty("Reference")
    @JacksonXmlElementWrapper(useWrapping = false)
    @JsonMerge
    private List<Reference> references;

    @JsonProperty("PackageReference")
    @JacksonXmlElementWrapper(useWrapping = false)
    @JsonMerge
    private List<PackageReference> packagesReference;

    /**
     * Null when the group has no Reference element, for instance a group holding only other items;
     * the same holds for getPackagesReference.
     */
    public List<Reference> getReferences() {
        return references;
    }

    public List<PackageReference> getPackagesReference() {
        return packagesReference;
    }
}
