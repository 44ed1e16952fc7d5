/*
 * ArgumentConverter preloaded with parsers for id, limit, offset, order-by, where, mutation and
 * language-filter arguments, each registering itself on this instance. The no-argument form uses
 * the pass-through value converter.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.PassThroughInputValueConverter;

public class DefaultArgumentConverter extends ArgumentConverter {
    public DefaultArgumentConverter() {
        this(PassThroughInputValueConverter.INSTANCE);
    }

    public DefaultArgumentConverter(InputValueConverter valueConverter) {
        super(valueConverter);
        registerDefaultConverters(valueConverter);
    }

    /**
     * Only the where, mutation and language-filter parsers receive the value converter.
     */
    private void registerDefaultConverters(InputValueConverter valueConverter) {
        new IdArgumentConverter().register(this);
        new LimitArgumentParser().register(this);
        new OffsetArgumentParser().register(this);
        new OrderByArgumentParser().register(this);
        new WhereArgumentParser(valueConverter).register(this);
        new MutationArgumentParser(valueConverter).register(this);
        new LangFilterArgumentParser(valueConverter).register(this);
    }
}
