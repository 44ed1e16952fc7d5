package com.zenvatra.models.yaml;

import java.time.LocalDate;

import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.representer.SafeRepresenter;

public class OntoCustomRepresenter extends Representer {

    public OntoCustomRepresenter() {
        super();
        this.multiRepresenters.put(LocalDate.class, new LocalDateRepresenter());
    }

    private class LocalDateRepresenter extends SafeRepresenter.RepresentDate {
        @Override
        public Node representData(Object data) {
            return representScalar(Tag.TIMESTAMP, data.toString());
        }
    }

}
