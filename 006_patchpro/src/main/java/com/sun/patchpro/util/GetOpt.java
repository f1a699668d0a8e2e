package com.sun.patchpro.util;

/**
 * Reads command-line options the way getopt(3) does. In the option string a letter followed by
 * ':' takes an argument, and a letter alone or followed by ';' is a plain flag. Flags may be
 * grouped ("-ld"), an argument may follow its letter directly ("-p123456-01") or come as the
 * next word. Options end at "--" or at the first word that is not an option.
 */
public class GetOpt {
    private String[] args;
    private String optString;
    private int argIndex = 0;
    private int charIndex = 1;
    private String optionArg = null;

    public GetOpt(String[] args, String optString) {
        this.args = args;
        this.optString = optString;
    }

    /**
     * Returns the next option letter, or -1 when there are no more options.
     *
     * @throws GetOptException for a letter not in the option string, or a missing argument
     */
    public int getNextOption() throws GetOptException {
        optionArg = null;
        if (argIndex >= args.length) {
            return -1;
        }
        String word = args[argIndex];
        if (charIndex == 1) {
            if (word.equals("--")) {
                argIndex++;
                return -1;
            }
            if (!word.startsWith("-") || word.length() < 2) {
                return -1;
            }
        }
        char c = word.charAt(charIndex++);
        int pos = optString.indexOf(c);
        boolean takesArg = pos >= 0 && pos + 1 < optString.length()
            && optString.charAt(pos + 1) == ':';
        if (pos < 0 || c == ':' || c == ';') {
            nextWordIfDone(word);
            throw new GetOptException("Invalid option: -" + c);
        }
        if (takesArg) {
            if (charIndex < word.length()) {
                optionArg = word.substring(charIndex);
            } else if (argIndex + 1 < args.length) {
                optionArg = args[++argIndex];
            } else {
                throw new GetOptException("Option requires an argument: -" + c);
            }
            argIndex++;
            charIndex = 1;
        } else {
            nextWordIfDone(word);
        }
        return c;
    }

    /**
     * The argument of the option last returned, or null for a flag.
     */
    public String getOptionArg() {
        return optionArg;
    }

    private void nextWordIfDone(String word) {
        if (charIndex >= word.length()) {
            argIndex++;
            charIndex = 1;
        }
    }
}
