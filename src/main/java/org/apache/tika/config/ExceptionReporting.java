package org.apache.tika.config;

import org.apache.tika.parser.ParseContext;

/**
 * How much of a parse error goes into a warning. A caller puts one into the ParseContext.
 */
public class ExceptionReporting {

    public enum Level {
        BASIC, // what happened and where
        FULL // also the underlying parser's message
    }

    private static final ExceptionReporting DEFAULT = new ExceptionReporting(Level.BASIC, 1000);

    private final Level level;
    private final int maxLength;

    public ExceptionReporting(Level level, int maxLength) {
        this.level = level;
        this.maxLength = maxLength;
    }

    /**
     * @return the context's instance, else level BASIC with a max length of 1000
     */
    public static ExceptionReporting get(ParseContext context) {
        ExceptionReporting reporting = context.get(ExceptionReporting.class);
        return reporting != null ? reporting : DEFAULT;
    }

    public Level getLevel() {
        return level;
    }

    public int getMaxLength() {
        return maxLength;
    }
}
