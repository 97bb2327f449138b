package com.garlavo.android.sporttv.api.parser;

import com.garlavo.common.parser.DOMParser;
import com.garlavo.common.parser.exception.ParserException;

import org.w3c.dom.Node;

/**
 * Reads the publish point reply, e.g. {@code <result><code>success</code><path>http://…</path></result>}.
 */
public class PublishPointResponseParser {

    /**
     * Returns the stream URL, the text of the root's path child. A reply without one (the service
     * has no stream for the request) fails with ParserException.
     */
    public static String parser(String xml) throws ParserException {
        for (Node node = DOMParser.parseFromXml(xml).getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && "path".equals(node.getNodeName())) {
                String path = node.getTextContent().trim();
                if (path.length() > 0) {
                    return path;
                }
            }
        }
        throw new ParserException("The publish point reply holds no stream URL.");
    }
}
