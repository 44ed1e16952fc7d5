/*
 * Leaf node whose unique-language value comes from the constraint context.
 */
package com.zenvatra.models.shacl;

/**
 * The sh:uniqueLang node.
 */
public class UniqueLang extends ShaclValueNode {

    public UniqueLang(ConstraintContext context) {
        super(ShaclConstraint.UNIQUE_LANG, context);
    }
}
