/*
 * Dumps LocalDate values as timestamp-tagged scalars holding their ISO text, which the LocalDate
 * handler in the custom constructor parses back into a LocalDate.
 */
package com.zenvatra.models.yaml;

import java.time.LocalDate;

import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class OntoCustomRepresenter extends Representer {

    public OntoCustomRepresenter() {
        super();
        this.multiRepresenters.put(LocalDate.class, new LocalDateRepresenter());
    }

    private class LocalDateRepresenter extends RepresentDate {
        @Override
        public Node representData(Object data) {
            return representScalar(Tag.TIMESTAMP, data.toString());
        }
    }

}
