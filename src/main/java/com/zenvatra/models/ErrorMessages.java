/*
 * Looks up message templates by key in a map built once, on first use, by merging every
 * MessageProvider found through ServiceLoader; a later provider overwrites an earlier one's keys.
 * The single-argument get falls back to the key itself, while the formatting get throws when the
 * key is missing.
 */
package com.zenvatra.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

public class ErrorMessages {

	private static final ErrorMessages INSTANCE = new ErrorMessages();

	private Map<String, String> messages;

	public static String get(String templateKey) {
		return INSTANCE.getMessages().getOrDefault(templateKey, templateKey);
	}

	public static String get(String templateKey, Object... args) {
		String template = INSTANCE.getMessages().get(templateKey);

		if (template == null) {
			throw new IllegalArgumentException(buildNotFoundMessage(templateKey, args));
		}

		return String.format(template, args);
	}

	private static String buildNotFoundMessage(String templateKey, Object[] args) {
		return "No message defined for: '" + templateKey + "'" + " and args: "
				+ Arrays.stream(args).map(Object::toString).collect(Collectors.joining(", "));
	}

	/**
	 * Synchronized so that concurrent first calls build the map only once. The LinkedHashMap seed
	 * serves as the accumulator for every provider's entries.
	 */
	private synchronized Map<String, String> getMessages() {
		if (messages == null) {
			messages = getResolvers()
					.stream()
					.map(MessageProvider::provide)
					.reduce(new LinkedHashMap<>(), (last, current) -> {
						last.putAll(current);
						return last;
					});
		}
		return messages;
	}

	private static List<MessageProvider> getResolvers() {
		ServiceLoader<MessageProvider> serviceLoader = ServiceLoader.load(MessageProvider.class);
		List<MessageProvider> extensions = new ArrayList<>();
		for (MessageProvider extension : serviceLoader) {
			extensions.add(extension);
		}

		return extensions;
	}

}
