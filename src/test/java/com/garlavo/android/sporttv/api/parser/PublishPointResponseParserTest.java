package com.garlavo.android.sporttv.api.parser;

import com.garlavo.common.parser.exception.ParserException;

import org.junit.Test;

public class PublishPointResponseParserTest {

    /** The publish point's reply for content without a stream (see stubs/server). */
    @Test(expected = ParserException.class)
    public void refusesAReplyWithoutAUrl() throws Exception {
        PublishPointResponseParser.parser("<result><code>nostream</code></result>");
    }
}
