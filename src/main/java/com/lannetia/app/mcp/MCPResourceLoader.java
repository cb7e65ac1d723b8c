package com.lannetia.app.mcp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads help text resources from the classpath at runtime.
 * Resources are bundled as .md files under
 * {@code com/lannetia/app/mcp/resources/} and shipped with the app.
 */
public class MCPResourceLoader {

    /**
     * Static-only utility, so it has no instances.
     */
    private MCPResourceLoader() {}

    /**
     * Load a help resource by name (without the .md extension).
     *
     * @param name the resource name, e.g. "concepts" for {@code concepts.md}
     * @return the resource content as a string
     * @throws IOException if the resource cannot be found
     */
    public static String loadHelpResource(String name) throws IOException {
        // The name is inserted into the path unchecked, so a name containing "/" resolves under
        // another directory. The leading "/" makes the path absolute on the classpath, not
        // relative to this package.
        String path = "/com/lannetia/app/mcp/resources/" + name + ".md";
        try (InputStream is = MCPResourceLoader.class.getResourceAsStream(path)) {
            if (is == null)
                throw new IOException("MCP resource not found: " + path);
            // The whole resource is read into memory and decoded as UTF-8.
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Load a prompt template by name (without the .md extension).
     *
     * @param name the prompt name, e.g. "create-exporter"
     * @return the prompt content as a string
     * @throws IOException if the resource cannot be found
     */
    public static String loadPrompt(String name) throws IOException {
        String path = "/com/lannetia/app/mcp/resources/prompts/" + name + ".md";
        try (InputStream is = MCPResourceLoader.class.getResourceAsStream(path)) {
            if (is == null)
                throw new IOException("MCP prompt not found: " + path);
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Load a guidance resource by topic name (without the .md extension).
     *
     * @param name the topic name, e.g. "operators" for {@code guidance/operators.md}
     * @return the guidance content as a string
     * @throws IOException if the resource cannot be found
     */
    public static String loadGuidance(String name) throws IOException {
        String path = "/com/lannetia/app/mcp/resources/guidance/" + name + ".md";
        try (InputStream is = MCPResourceLoader.class.getResourceAsStream(path)) {
            if (is == null)
                throw new IOException("MCP guidance not found: " + path);
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Load a summary resource by type name (without the .md extension).
     *
     * @param name the type name, e.g. "entity" for {@code summary/entity.md}
     * @return the summary content as a string
     * @throws IOException if the resource cannot be found
     */
    public static String loadSummary(String name) throws IOException {
        // Only summaries lowercase the name, so "Entity" finds entity.md. The other loaders take
        // the name as given.
        String path = "/com/lannetia/app/mcp/resources/summary/" + name.toLowerCase() + ".md";
        try (InputStream is = MCPResourceLoader.class.getResourceAsStream(path)) {
            if (is == null)
                throw new IOException("MCP summary not found: " + path);
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Verify all known resources exist on the classpath.
     * Logs warnings for missing resources.
     */
    public static void verifyResources() {
        // These lists must be kept in step with the bundled files by hand. A name missing from
        // them is simply never checked.
        String[] helpTopics = {
            "scripting-api", "concepts", "quick-start",
            "examples", "schema", "importers-exporters",
            "project-management"
        };
        String[] prompts = {
            "create-exporter", "create-importer"
        };
        String[] guidanceTopics = {
            "operators", "custom-symbols", "annotation-html",
            "layout", "junctors", "find-and-replace", "workflow",
            "project-scheduling"
        };
        String[] summaryTypes = {
            "document", "application", "entity", "junctor",
            "edge", "group"
        };

        // Each missing file produces a warning on stderr and never stops the check, so every
        // missing file is reported. Verifying means loading every file in full.
        for (String topic : helpTopics) {
            try {
                loadHelpResource(topic);
            } catch (IOException e) {
                System.err.println("WARNING: MCP help resource missing: " + topic + ".md — " + e.getMessage());
            }
        }

        for (String prompt : prompts) {
            try {
                loadPrompt(prompt);
            } catch (IOException e) {
                System.err.println("WARNING: MCP prompt missing: " + prompt + ".md — " + e.getMessage());
            }
        }

        for (String topic : guidanceTopics) {
            try {
                loadGuidance(topic);
            } catch (IOException e) {
                System.err.println("WARNING: MCP guidance missing: " + topic + ".md — " + e.getMessage());
            }
        }

        for (String type : summaryTypes) {
            try {
                loadSummary(type);
            } catch (IOException e) {
                System.err.println("WARNING: MCP summary missing: " + type + ".md — " + e.getMessage());
            }
        }
    }
}
