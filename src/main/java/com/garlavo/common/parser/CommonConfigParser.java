package com.garlavo.common.parser;

import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.exception.ParserException;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a library config feed: every direct child of the root that holds only text becomes a
 * param (name to trimmed-blank-as-null text). A root whose olist has a did entry matching the
 * device id ("*" matches any) is replaced by the feed at that entry's url (or the olist's url);
 * one redirect at most.
 */
public class CommonConfigParser {

    public static class CommonConfig {
        private final HashMap<String, String> params = new HashMap<String, String>();

        public HashMap<String, String> getParams() {
            return params;
        }
    }

    private CommonConfigParser() {
    }

    public static CommonConfig parse(String url, String deviceId) throws ConnectionException, NotFoundException, ParserException {
        Element root = DOMParser.parseFromUrl(url).getDocumentElement();
        String olistUrl = parseOlistUrl(root, deviceId);
        if (olistUrl != null) {
            return parse(olistUrl, null);
        }
        CommonConfig config = new CommonConfig();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node node = children.item(i);
            if (node instanceof Element && isTextOnly(node)) {
                String value = node.getFirstChild() != null ? node.getFirstChild().getNodeValue() : null;
                if (value != null && value.trim().length() == 0) {
                    value = null;
                }
                config.params.put(node.getNodeName(), value);
            }
        }
        return config;
    }

    private static boolean isTextOnly(Node element) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            if (children.item(i) instanceof Element) {
                return false;
            }
        }
        return true;
    }

    /** The first olist under root; its first did whose text is "*" or exactly deviceId. */
    private static String parseOlistUrl(Element root, String deviceId) {
        if (deviceId == null || deviceId.length() == 0) {
            return null;
        }
        NodeList olists = root.getElementsByTagName("olist");
        if (olists.getLength() == 0) {
            return null;
        }
        Element olist = (Element) olists.item(0);
        NodeList dids = olist.getElementsByTagName("did");
        for (int i = 0; i < dids.getLength(); ++i) {
            Element did = (Element) dids.item(i);
            Node text = did.getFirstChild();
            if (text != null && ("*".equals(text.getNodeValue()) || deviceId.equals(text.getNodeValue()))) {
                String url = did.getAttribute("url");
                if (url.length() == 0) {
                    url = olist.getAttribute("url");
                }
                return url.length() == 0 ? null : url;
            }
        }
        return null;
    }
}
