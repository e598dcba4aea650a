package com.zalridex.codec;

/**
 * Stand-in for the codec of the project's hidden strings. The strings stay hidden: nothing is
 * decoded, and each text is handed back as it was given.
 */
public final class StringCodec
{
    public static String decode(final String encoded)
    {
        return encoded;
    }
}
