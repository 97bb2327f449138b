package com.garlavo.framework.application.config;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The app's configuration: the params, pages and tab groups of the config asset, with the params
 * the server sends laid over them. Values may hold placeholders <code>${name}</code>, filled from
 * the pairs given to {@link #getValue(String, String, String[]...)} and from the global params of
 * {@link #putParam(String, String)}. All members are safe to call from any thread.
 *
 * <p>Asset format:
 * <pre>
 * &lt;config&gt;
 *     &lt;params&gt;&lt;param name="key"&gt;value&lt;/param&gt;...&lt;/params&gt;
 *     &lt;pages&gt;&lt;page id="LoginPage" class="fully.qualified.FragmentClass"/&gt;...&lt;/pages&gt;
 *     &lt;tabs group="main"&gt;&lt;tab id="LiveTab" text="..." defaultPage="LivePage"/&gt;...&lt;/tabs&gt;
 * &lt;/config&gt;
 * </pre>
 */
public class ConfigManager {

    private static final Object LOCK = new Object();
    private static final HashMap<String, String> sAssetParams = new HashMap<String, String>();
    private static final HashMap<String, String> sServerParams = new HashMap<String, String>();
    private static final HashMap<String, String> sGlobalParams = new HashMap<String, String>();
    private static final HashMap<String, Page> sPages = new HashMap<String, Page>();
    private static final HashMap<String, ArrayList<Tab>> sTabs = new HashMap<String, ArrayList<Tab>>();

    /** Replaces the whole configuration by the given asset; server and global params are cleared. */
    public static void load(Context context, String assetName) {
        Document document;
        try {
            InputStream in = context.getAssets().open(assetName);
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the config asset " + assetName, e);
        }
        Element root = document.getDocumentElement();
        synchronized (LOCK) {
            sAssetParams.clear();
            sServerParams.clear();
            sGlobalParams.clear();
            sPages.clear();
            sTabs.clear();
            for (Element param : elements(root, "params", "param")) {
                sAssetParams.put(param.getAttribute("name"), param.getTextContent().trim());
            }
            for (Element page : elements(root, "pages", "page")) {
                sPages.put(page.getAttribute("id"), new Page(page.getAttribute("id"), page.getAttribute("class")));
            }
            for (Element group : children(root, "tabs")) {
                ArrayList<Tab> tabs = new ArrayList<Tab>();
                for (Element tab : children(group, "tab")) {
                    tabs.add(new Tab(tab.getAttribute("id"), tab.getAttribute("text"), tab.getAttribute("defaultPage")));
                }
                sTabs.put(group.getAttribute("group"), tabs);
            }
        }
    }

    /**
     * Lays the server's params over the asset's, replacing those of an earlier call. A null
     * value leaves the asset's value in force.
     */
    public static void putServerParams(Map<String, String> params) {
        synchronized (LOCK) {
            sServerParams.clear();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getValue() != null) {
                        sServerParams.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /** A global param, filled into every value that names it. */
    public static void putParam(String key, String value) {
        synchronized (LOCK) {
            sGlobalParams.put(key, value);
        }
    }

    /** The value of the key with the global params filled in, or null when absent. */
    public static String getValue(String key) {
        return getValue(key, null);
    }

    /**
     * The value of the key with each pair {name, value} of params and then the global params
     * filled into its <code>${name}</code> placeholders, verbatim (a null value as ""); the
     * default value when the key is absent.
     */
    public static String getValue(String key, String defaultValue, String[]... params) {
        String value;
        HashMap<String, String> globals;
        synchronized (LOCK) {
            value = sServerParams.get(key);
            if (value == null) {
                value = sAssetParams.get(key);
            }
            globals = new HashMap<String, String>(sGlobalParams);
        }
        if (value == null) {
            return defaultValue;
        }
        if (params != null) {
            for (String[] pair : params) {
                value = fill(value, pair[0], pair[1]);
            }
        }
        for (Map.Entry<String, String> entry : globals.entrySet()) {
            value = fill(value, entry.getKey(), entry.getValue());
        }
        return value;
    }

    /** The page of that id, or null. */
    public static Page getPage(String id) {
        synchronized (LOCK) {
            return sPages.get(id);
        }
    }

    /** The tabs of the group in the asset's order, or null for an unknown group. */
    public static ArrayList<Tab> getTabs(String group) {
        synchronized (LOCK) {
            ArrayList<Tab> tabs = sTabs.get(group);
            return tabs != null ? new ArrayList<Tab>(tabs) : null;
        }
    }

    private static String fill(String value, String name, String replacement) {
        return value.replace("${" + name + "}", replacement != null ? replacement : "");
    }

    private static ArrayList<Element> elements(Element root, String section, String name) {
        ArrayList<Element> result = new ArrayList<Element>();
        for (Element element : children(root, section)) {
            result.addAll(children(element, name));
        }
        return result;
    }

    private static ArrayList<Element> children(Element parent, String name) {
        ArrayList<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
