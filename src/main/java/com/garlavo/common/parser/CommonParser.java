/*
 * Fetches text from a URL, an HTTP task or the cache through HttpDataService and fills a
 * caller-supplied object from it. The parse variants differ only in how the string is fetched, and
 * each then passes it to parseFromString. That method rejects blank data and lets
 * innerParseFromString choose a filling strategy from the marker interface the object implements:
 * its own parse method, JSON auto-fill or XML auto-fill. The object passed in is the one returned.
 */
package com.garlavo.common.parser;

import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.connection.HttpDataTask;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.parser.reflect.JSONAutoFill;
import com.garlavo.common.parser.reflect.XMLAutoFill;
import com.garlavo.common.util.StringUtil;

import java.util.List;

import org.apache.http.NameValuePair;

public class CommonParser {
    public static <T extends IParsableObject> T parse(final String requestURL, final T parseObject) throws ConnectionException, NotFoundException, ParserException {
        String dataString = HttpDataService.getRemoteData(requestURL, null);
        return parseFromString(dataString, parseObject);
    }

    @Deprecated
    public static <T extends IParsableObject> T parse(final String requestURL, final T parseObject, boolean needCache) throws ConnectionException, NotFoundException, ParserException {
        String dataString = HttpDataService.getRemoteData(requestURL, null, needCache);
        return parseFromString(dataString, parseObject);
    }

    public static <T extends IParsableObject> T parse(final String requestURL, boolean post, final T parseObject) throws ConnectionException, NotFoundException, ParserException {
        String dataString = HttpDataService.getRemoteData(requestURL, post);
        return parseFromString(dataString, parseObject);
    }

    public static <T extends IParsableObject> T parse(final String requestURL, HttpDataTask.CacheMode mode, final T parseObject) throws ConnectionException, NotFoundException, ParserException {
        String dataString = HttpDataService.getRemoteData(requestURL, null, mode);
        return parseFromString(dataString, parseObject);
    }

    public static <T extends IParsableObject> T parse(final String requestURL, final List<NameValuePair> postParams, final T parseObject) throws ConnectionException, NotFoundException, ParserException {
        String dataString = HttpDataService.getRemoteData(requestURL, postParams);
        return parseFromString(dataString, parseObject);
    }

    public static <T extends IParsableObject> T parse(final HttpDataTask task, final T parseObject) throws ConnectionException, NotFoundException, ParserException {
        String dataString = HttpDataService.getRemoteData(task);
        return parseFromString(dataString, parseObject);
    }

    @Deprecated
    public static <T extends IParsableObject> T parseCache(final String cacheKey, T parseObject) throws ConnectionException, NotFoundException, ParserException {
        // Reads a string stored under the key instead of fetching one; it is then parsed the same
        // way.
        String dataString = HttpDataService.getCacheData(cacheKey);
        return parseFromString(dataString, parseObject);
    }

    public static <T extends IParsableObject> T parseFromString(final String dataString, T parseObject) throws ConnectionException, NotFoundException, ParserException {
        T result = null;
        // Blank or whitespace-only data skips parsing, which leaves result null so the
        // NotFoundException below is thrown.
        if (!StringUtil.isBlankSpace(dataString)) {
            result = innerParseFromString(dataString, parseObject);
        }

        // With non-blank data this fires only if parseObject itself was null, since
        // innerParseFromString returns the object it was given.
        if (result == null) {
            throw new NotFoundException("There are no data available.");
        }

        return result;
    }

    private static <T extends IParsableObject> T innerParseFromString(final String dataString, T parseObject) throws ConnectionException, NotFoundException, ParserException {
        // ISpecialObject is checked first, so an object that also implements IJSONObject or
        // IXMLObject uses its own parse method.
        if (parseObject instanceof ISpecialObject) {
            ((ISpecialObject) parseObject).parse(dataString);
        } else if (parseObject instanceof IJSONObject) {
            // The string is first parsed into a JSON object, and JSONAutoFill then copies its
            // values into parseObject.
            JSONAutoFill.fill(parseObject, JSONParser.parseObjectFromJSON(dataString));
        } else if (parseObject instanceof IXMLObject) {
            // Only the root element of the parsed XML document is handed to XMLAutoFill.
            XMLAutoFill.fill(parseObject, DOMParser.parseFromXml(dataString).getDocumentElement());
        }

        // An object that implements none of the three sub-interfaces is returned unfilled, and it
        // still counts as a non-null result.
        return parseObject;
    }

    /**
     * These are marker types, and only ISpecialObject declares a method; their role is to select
     * the branch in innerParseFromString.
     */
    public static interface IParsableObject {
    }

    public static interface ISpecialObject extends IParsableObject {
        public void parse(String dataString) throws NotFoundException, ParserException;
    }

    public static interface IJSONObject extends IParsableObject {
    }

    public static interface IXMLObject extends IParsableObject {
    }
}
