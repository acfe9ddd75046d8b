/*
 * Reads NuGet XML files through one shared Jackson XmlMapper, either into the Csproj model or into
 * a generic JsonNode tree, and finds elements by name in such a tree. Every read failure is logged
 * as a warning and turned into null, so callers check for null rather than catch.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.utils.logger.LoggerFactory;

public class NugetParser {

    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(NugetParser.class);

    // csproj files hold many elements that the model leaves out
    private static final XmlMapper XML_MAPPER = XmlMapper.builder().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();

    /* --- Public methods --- */

    /**
     * Returns null on a file that can't be read or parsed.
     */
    public Csproj parseCsprojXml(String csprojPath) {
        return parseXml(csprojPath, Csproj.class);
    }

    /**
     * Reads an XML file as the type, or as a tree with JsonNode. Returns null on a file that can't be read or parsed.
     */
    static <T> T parseXml(String xmlPath, Class<T> type) {
        try {
            // Jackson's parse errors are IOExceptions, so malformed XML also lands in the catch
            // and returns null.
            return XML_MAPPER.readValue(new File(xmlPath), type);
        } catch (IOException e) {
            logger.warn("NugetParser - parseXml - could not parse {}: {}", xmlPath, e.getMessage());
            return null;
        }
    }

    /**
     * The elements of that name anywhere under the node, such as the dependencies of a nuspec's groups. An element
     * that stands once is read as an object, one that repeats as an array of them.
     */
    static List<JsonNode> findElements(JsonNode node, String name) {
        List<JsonNode> elements = new LinkedList<>();
        // findValues does not search inside a field it has matched, and returns an empty list when
        // nothing matches.
        for (JsonNode value : node.findValues(name)) {
            if (value.isArray()) {
                // Two sibling elements of one name become one array, which is spread here into
                // separate entries.
                value.forEach(elements::add);
            } else {
                elements.add(value);
            }
        }
        return elements;
    }
}
