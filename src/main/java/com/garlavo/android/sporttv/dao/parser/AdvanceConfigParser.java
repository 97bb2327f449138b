/*
 * Loads an XML configuration document from a URL and fills an AdvanceConfig subclass from it,
 * following at most one device-specific redirect. parse first asks parseOlistUrl for a URL from an
 * olist/did entry that matches the device id or "*". If one is found it parses that document
 * instead. Otherwise it auto-fills the object from the root element, then parseParams puts the
 * root's direct leaf children into params and groups children whose names come from
 * getSpecialElements. Both go to the subclass's merge hook, which can flatten groups with the
 * mergeSpecial helpers.
 */
package com.garlavo.android.sporttv.dao.parser;

import android.text.TextUtils;

import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.DOMParser;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.parser.reflect.AutoFill;
import com.garlavo.common.parser.reflect.XMLAutoFill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdvanceConfigParser
{

    /**
     * Base type for parsed configs; subclasses choose grouped element names through
     * getSpecialElements and decide how groups are applied through merge.
     */
    public static class AdvanceConfig implements CommonParser.IXMLObject
    {
        /**
         * Skipped by auto-fill and filled by parseParams instead, mapping each leaf child name of
         * the root to its text or null.
         */
        @AutoFill(ignore = true)
        public HashMap<String, String> params = new HashMap<String, String>();

        /**
         * Copies every non-null group into params in HashMap iteration order, which is
         * unspecified, so when two groups share a key it is not fixed which value remains.
         */
        protected static final void mergeSpecial(HashMap<String, String> params, HashMap<String, HashMap<String, String>> special)
        {
            if (special != null)
            {
                HashMap<String, String> temp;
                Iterator<HashMap<String, String>> iterator = special.values().iterator();
                while (iterator.hasNext())
                {
                    if ((temp = iterator.next()) != null)
                    {
                        params.putAll(temp);
                    }
                }
            }
        }

        /**
         * Copies only the groups for the listed names, in array order, so a later name overwrites
         * an earlier one on a shared key; names with no group are skipped.
         */
        protected static final void mergeSpecial(HashMap<String, String> params, HashMap<String, HashMap<String, String>> special, String[] elements)
        {
            if (special != null && elements != null && elements.length != 0)
            {
                HashMap<String, String> temp;
                for (String element : elements)
                {
                    if ((temp = special.get(element)) != null)
                    {
                        params.putAll(temp);
                    }
                }
            }
        }

        /**
         * Null means no grouped elements, so parseParams returns a null group map and every leaf
         * child lands in params.
         */
        protected String[] getSpecialElements()
        {
            return null;
        }

        /**
         * Called once per parse after params is filled; the default does nothing, so groups are
         * dropped unless a subclass merges them.
         */
        protected void merge(HashMap<String, String> params, HashMap<String, HashMap<String, String>> special)
        {
        }

        /**
         * Returns the field itself, so callers and parseParams write into this config's own map.
         */
        public final HashMap<String, String> getParams()
        {
            return params;
        }

    }

    private AdvanceConfigParser()
    {
    }

    public static <T extends AdvanceConfig> T parse(String url, String did, T config) throws ConnectionException, NotFoundException, ParserException
    {
        // Network and parse failures propagate as the declared exceptions; nothing is caught here.
        final Element root = DOMParser.parseFromUrl(url).getDocumentElement();
        String olistUrl = AdvanceConfigParser.parseOlistUrl(root, did);
        if (olistUrl != null)
        {
            // Passing a null device id makes the nested parseOlistUrl return null, so the redirect
            // target is filled directly and a second redirect is never followed; the same config
            // object comes back.
            config = AdvanceConfigParser.parse(olistUrl, null, config);
        }
        else
        {
            // Auto-fill runs before parseParams, so params and groups are gathered after the
            // reflective fields are set.
            XMLAutoFill.fill(config, root);
            config.merge(config.getParams(), AdvanceConfigParser.parseParams(root, config.getParams(), AdvanceConfigParser.getSpecialElements(config)));
        }
        return config;
    }

    /**
     * Turns the subclass's element names into a set for lookup, or null when none are given, which
     * disables grouping.
     */
    private static HashSet<String> getSpecialElements(AdvanceConfig config)
    {
        final String[] elements = config.getSpecialElements();
        HashSet<String> set = null;
        if (elements != null && elements.length != 0)
        {
            set = new HashSet<String>(elements.length);
            for (String element : elements)
            {
                set.add(element);
            }
        }
        return set;
    }

    /**
     * Reads only direct children of the element; null groups means nothing was grouped. For
     * example, root children a with text 1, b with only spaces, an empty c, and d holding another
     * element give a=1, b=null, c=null, and d is skipped.
     */
    private static HashMap<String, HashMap<String, String>> parseParams(Element root, HashMap<String, String> params, HashSet<String> specific) throws ConnectionException,
            ParserException, NotFoundException
    {
        HashMap<String, HashMap<String, String>> special = null;
        // && binds tighter than ||, so this runs when params exists or a non-empty name set is
        // given.
        if (params != null || specific != null && !specific.isEmpty())
        {
            final NodeList list = root.getChildNodes();
            final int length = list.getLength();
            if (length != 0)
            {
                Element element;
                Node node;
                HashMap<String, String> temp;
                String name, value;
                for (int i = 0; i < length; ++i)
                {
                    if ((node = list.item(i)) instanceof Element)
                    {
                        element = (Element) node;
                        name = node.getNodeName();
                        if (specific != null && specific.contains(name))
                        {
                            // The group map is created lazily on the first grouped element; temp
                            // starts null then because no group can exist yet.
                            if (special == null)
                            {
                                special = new HashMap<String, HashMap<String, String>>();
                                temp = null;
                            }
                            else
                            {
                                temp = special.get(name);
                            }
                            // Repeated elements with the same grouped name share one map, so later
                            // entries overwrite earlier ones with the same key.
                            if (temp == null)
                            {
                                temp = new HashMap<String, String>();
                                special.put(name, temp);
                            }
                            // Recursing with a null name set collects the group's own leaf
                            // children; grouped names inside a group are not grouped again.
                            AdvanceConfigParser.parseParams(element, temp, null);
                        }
                        else if (params != null)
                        {
                            final NodeList children = element.getChildNodes();
                            final int childrenLength = children.getLength();
                            value = null;
                            if (childrenLength > 0)
                            {
                                boolean isTextNode = true;
                                for (int j = 0; j < childrenLength; ++j)
                                {
                                    if (children.item(j) instanceof Element)
                                    {
                                        isTextNode = false;
                                        break;
                                    }
                                }
                                if (isTextNode)
                                {
                                    // Only the first child's value is used, and whitespace-only
                                    // text counts as no value.
                                    value = children.item(0).getNodeValue();
                                    if (value != null && value.trim().length() == 0)
                                    {
                                        value = null;
                                    }
                                }
                                else
                                {
                                    // Elements with element children are skipped, leaving any
                                    // earlier value for that name untouched.
                                    continue;
                                }
                            }
                            // A later leaf element with the same name replaces the earlier value.
                            params.put(name, value);
                        }
                    }
                }
            }
        }
        return special;
    }

    /**
     * Returns a redirect URL only for a non-empty device id. The first olist anywhere under the
     * root is used, and its first did descendant whose text is "*" or equals the id wins. The
     * did's url attribute is taken, falling back to the olist's url attribute. If neither is set,
     * null is returned and later did entries are not tried, because the loop stops at the first
     * match.
     */
    public static String parseOlistUrl(Element root, String deviceId)
    {
        String url = null;
        if (!TextUtils.isEmpty(deviceId))
        {
            final NodeList list = root.getElementsByTagName("olist");
            if (list != null && list.getLength() != 0)
            {
                Node node = list.item(0);
                if (!(node instanceof Element))
                {
                    return url;
                }
                final Element element = (Element) node;
                final NodeList didList = element.getElementsByTagName("did");
                if (didList == null)
                {
                    return url;
                }
                final int length = didList.getLength();
                Node child;
                String did;
                for (int i = 0; i < length; ++i)
                {
                    if ((node = didList.item(i)) instanceof Element)
                    {
                        if ((child = node.getFirstChild()) != null && ("*".equals(did = child.getNodeValue()) || deviceId.equals(did)))
                        {
                            url = ((Element) node).getAttribute("url");
                            if (TextUtils.isEmpty(url))
                            {
                                url = element.getAttribute("url");
                                if (TextUtils.isEmpty(url))
                                {
                                    url = null;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        return url;
    }

}
