package com.garlavo.common.parser;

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
}
