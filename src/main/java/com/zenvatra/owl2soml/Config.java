/*
 * Turns command-line arguments into typed option values with Apache Commons CLI. Each Key constant
 * builds its Option once. parse registers the option of every Key and stores the resulting
 * CommandLine, and get reads values back by Key. parse must run before get, because get reads that
 * stored command line. On a parse error the message and the help text are printed and the process
 * exits.
 */
package com.zenvatra.owl2soml;

import java.util.function.Supplier;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Config {
    private CommandLine cmd;

    /**
     * Lists every option the tool accepts, and parse registers each constant automatically.
     */
    public static enum Key {
        ID(() -> new Option("id", true, "soml id")),
        INPUT(() -> {
            Option opt = new Option("i", true, "input files");
            // Lets -i take any number of file names, so get returns the whole array for it.
            opt.setArgs(Option.UNLIMITED_VALUES);
            return opt;
        }),
        LABEL(() -> new Option("l", true, "soml label")),
        OUTPUT(() -> new Option("o", true, "output file")),
        VALIDATE(() -> new Option("v", true, "validates a given schema")),
        VOC_PFX(() -> new Option("voc", true, "voc prefix")),
        LANG(() -> Option.builder("lang").hasArgs()
                .desc("schema language configuration. Single lang fetch spec or sequences list of spec key/values: " +
                        "fetch, validate, implicit").build()),
        STRING_MODE(() -> Option.builder("stringMode").hasArg()
                .desc("the output range for the string based and undefined properties: stringOrLangString (default), langString, string")
                .numberOfArgs(1).build()),
        SHACL(() -> new Option("shacl", true, "output file for a SHACL schema generated for the SOML"));


        final Option option;

        Key(Supplier<Option> optionSupplier) {
            this.option = optionSupplier.get();
        }
    }

    private HelpFormatter formatter = new HelpFormatter();
    private Options options;

    public void parse(String... args) {
        options = new Options();
        for(Key key : Key.values()) {
            options.addOption(key.option);
        }

        CommandLineParser parser = new DefaultParser();
        try {
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            printHelp();
        }
    }

    public void printHelp() {
        formatter.printHelp("java -jar owl2soml.jar", options);
        System.exit(1);
    }

    Object get(Key key) {
        Option option = key.option;

        // An option that takes no argument reads back as a Boolean flag.
        if (!option.hasArg()) {
            return cmd.hasOption(option.getOpt());
        }

        String[] optionValues = cmd.getOptionValues(option.getOpt());
        // Options with more than one allowed argument, here INPUT and LANG, return the full array.
        // A missing option returns null.
        if (optionValues == null || option.hasArgs()) {
            return optionValues;
        }

        // Single-argument options yield just the first value as a String, and callers cast it.
        return optionValues[0];
    }

    /**
     * Falls back to defaultVal only when get returns null, meaning a valued option is absent. A
     * flag returns a Boolean and never takes the default.
     */
    Object get(Key key, Object defaultVal) {
        Object val = get(key);
        return val != null ? val : defaultVal;
    }
}
