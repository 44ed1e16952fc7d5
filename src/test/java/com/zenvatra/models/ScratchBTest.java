package com.zenvatra.models;

import com.zenvatra.models.security.Role;
import org.junit.jupiter.api.Test;
import java.util.Set;

class ScratchBTest {
    @Test
    void run() {
        String yaml = "id: /soml/x\n"
            + "prefixes: {ex: \"http://ex/\"}\n"
            + "specialPrefixes: {vocab_prefix: ex}\n"
            + "objects:\n"
            + "  Agent: {kind: abstract, props: {label: {}}}\n"
            + "  Person: {inherits: Agent, props: {age: {range: int}, friend: {range: Person, max: inf}}}\n"
            + "rbac:\n"
            + "  roles:\n"
            + "    Reader: {actions: [\"Person/*/read\"]}\n"
            + "    AgeReader: {actions: [\"Person/age/read\", \"*/label/write\"], notActions: [\"Person/friend/read\"]}\n";
        SomlSchema schema = new SomlSchemaParser().parse(yaml);
        System.out.println(schema.getObjects().keySet());
        Shape person = schema.getObjects().get("Person");
        System.out.println(schema.getRbac().getRestrictions().canRead(person, Set.of(new Role("Reader"))));
        System.out.println(schema.getRbac().getRestrictions().canRead(person, "age", Set.of(new Role("AgeReader"))));
        System.out.println(schema.getRbac().getRestrictions().canRead(person, "friend", Set.of(new Role("AgeReader"))));
        System.out.println(schema.getRbac().getRestrictions().canWrite(person, "label", Set.of(new Role("AgeReader"))));
        System.out.println(schema.toYaml());
        try { new SomlSchemaParser().parse("objects:\n  Person:\n    props: {a: b\n  x"); } catch (Exception e) { System.out.println(e.getClass() + ": " + e.getMessage()); }
    }
}
