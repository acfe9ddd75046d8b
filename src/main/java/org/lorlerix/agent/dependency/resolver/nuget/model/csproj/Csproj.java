/*
 * Jackson binding for a csproj root: only ItemGroup children are kept, and every other element is
 * ignored under the parser's mapper settings.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonMerge;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

/**
 * The Project element of a csproj, SDK-style or legacy; only its ItemGroups are read.
 */
public class Csproj {

    // @JsonMerge keeps every run of these elements where other elements stand between them
    @JsonProperty("ItemGroup")
    @JacksonXmlElementWrapper(useWrapping = false)
    @JsonMerge
    private List<ItemGroup> itemGroups;

    /**
     * Null when the project has no ItemGroup, since Jackson sets the field only when it meets one.
     */
    public List<ItemGroup> getItemGroups() {
        return itemGroups;
    }
}
