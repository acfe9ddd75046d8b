/*
 * Binds a legacy Reference's Include and HintPath, then derives the version from Include on
 * request.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A legacy assembly reference, such as
 * {@code <Reference Include="Demo.Lib, Version=1.2.3.0, Culture=neutral"><HintPath>..\Demo.Lib.dll</HintPath>}.
 */
public class Reference {

    @JsonProperty("Include")
    private String include;

    @JsonProperty("HintPath")
    private String hintPath;

    /**
     * Set only by parseComplexIncludeValues in this class, so getVersion is null until that call
     * finds a Version key.
     */
    private String version;

    /**
     * Splits an Include of the form "Name, Version=..., Culture=..." into the name and the version. A plain
     * Include such as "System" keeps no version.
     */
    public void parseComplexIncludeValues() {
        if (include == null || !include.contains(",")) {
            return;
        }
        String[] values = include.split(",");
        include = values[0].trim();
        for (String value : values) {
            String[] keyValue = value.split("=", 2);
            if (keyValue.length == 2 && "Version".equals(keyValue[0].trim())) {
                version = keyValue[1].trim();
            }
        }
    }

    public String getInclude() {
        return include;
    }

    public String getVersion() {
        return version;
    }

    public String getHintPath() {
        return hintPath;
    }
}
