/*
 * Turns XML text into a DOM Document with a new default DocumentBuilder each call; parseFromUrl
 * fetches the text through HttpDataService first, so ConnectionException and NotFoundException
 * pass through unchanged.
 */
package com.garlavo.common.parser;

import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.exception.ParserException;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DOMParser {

    public static Document parseFromXml(String xml) throws ParserException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new ParserException("Not well-formed XML.", e);
        }
    }

    /** Fetches the document through HttpDataService. */
    public static Document parseFromUrl(String url) throws ConnectionException, NotFoundException, ParserException {
        return parseFromXml(HttpDataService.getRemoteData(url, null));
    }
}
