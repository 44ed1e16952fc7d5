/*
 * Entry point for the tool. It parses the arguments with Config and checks that input files or a
 * schema to validate were given, and that input comes with an output file. It then folds the -lang
 * values into one spec string and hands everything to Owl2Soml.convert.
 */
package com.zenvatra.owl2soml;

import com.zenvatra.platform.owl2soml.ConversionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Owl2SomlApp {
	public static void main( String ... args) throws IOException,ConversionException {
		Config config = new Config();
		config.parse(args);
		
		String[] input = (String[])config.get(Config.Key.INPUT);
		String output = (String)config.get(Config.Key.OUTPUT);
		String vocPfx = (String)config.get(Config.Key.VOC_PFX);
		String id = (String)config.get(Config.Key.ID);
		String label = (String)config.get(Config.Key.LABEL);
		String validateFile = (String)config.get(Config.Key.VALIDATE);
		String[] langArgs = (String[])config.get( Config.Key.LANG );
		String lang = buildLang( langArgs );
		String stringMode = (String)config.get( Config.Key.STRING_MODE );
		String shacl = (String)config.get(Config.Key.SHACL);

		// printHelp exits the process, so the code below never runs when both options are missing.
		if (input == null && validateFile == null) {
			System.err.println("Either -v or -i should be present");
			config.printHelp();
		}

		if (input != null && output == null) {
			System.err.println("Please provide output file");
			config.printHelp();
		}

		Owl2Soml owl2Soml = new Owl2Soml(input, output, vocPfx, id, label, validateFile, lang, stringMode, shacl);
		owl2Soml.convert();
	}

	/**
	 * A single value is returned unchanged, and an odd count above one is rejected. For example,
	 * ["fetch:", "true", "validate:", "false"] becomes "fetch: true, validate: false". A key
	 * without a trailing colon gets no value and is written as "key null".
	 */
	private static String buildLang( final String[] langArgs) {
		if( langArgs == null )
			return null;
		if( langArgs.length == 1)
			return langArgs[0];
		if( langArgs.length % 2 == 1 )
			throw new IllegalArgumentException("Invalid format of -lang option. It should be key1: value1, key2: value2 ...");

		List<String> keyValues = new ArrayList<>( 3 );
		for( int i = 0; i < langArgs.length; i++) {
			String key = langArgs[ i ];
			String value = null;
			if( key.endsWith( ":" ) && i + 1 < langArgs.length  )
				value = langArgs[ ++i ];

			keyValues.add( key + " " + value );
		}
		return String.join( ", ", keyValues );
	}


}
