/*
 * Turns JSON text into a JSONObject; parseObjectFromUrl fetches the text through HttpDataService
 * first, letting ConnectionException and NotFoundException pass through, while text whose top
 * level is an array or malformed is rethrown as ParserException with the JSONException as cause.
 */
package com.garlavo.common.parser;

import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.exception.ParserException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    public static JSONObject parseObjectFromJSON(String json) throws ParserException {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new ParserException("Not a JSON object.", e);
        }
    }

    /** Fetches the feed through HttpDataService; a reply that is not a JSON object throws ParserException. */
    public static JSONObject parseObjectFromUrl(String url) throws ConnectionException, NotFoundException, ParserException {
        return parseObjectFromJSON(HttpDataService.getRemoteData(url, null));
    }
}
