package com.zenvatra.models;

import java.util.Map;

/**
 * Supplies message templates, found through ServiceLoader by {@link ErrorMessages}.
 */
public interface MessageProvider {

    /**
     * @return message key to String.format template
     */
    Map<String, String> provide();
}
