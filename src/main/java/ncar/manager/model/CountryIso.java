/*
 * A country or region name with its code, written out as a two-field JSON object and sorted by
 * name.
 */
package ncar.manager.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Ordered by name.
 */
public class CountryIso implements Comparable<CountryIso> {
    private String name;
    private String code;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }

    public JsonNode toJson() {
        // Jackson stores a null name or code as a JSON null rather than leaving the field out.
        final ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
        result.put("name", name);
        result.put("code", code);
        return result;
    }

    @Override
    public int compareTo(CountryIso other) {
        // String.compareTo is case-sensitive, so every uppercase letter sorts before any lowercase
        // one, and a null name throws; for example, "Ethiopia" sorts before "Kenya".
        return name.compareTo(other.name);
    }
}
