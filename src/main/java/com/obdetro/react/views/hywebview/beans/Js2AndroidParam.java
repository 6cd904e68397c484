package com.obdetro.react.views.hywebview.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A message of the page: a call {handlerName, callbackId, data} or a reply {responseId,
 * responseData} to a native request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Js2AndroidParam {
    public String handlerName;
    public String callbackId;
    public JsonNode data;
    public String responseId;
    public JsonNode responseData;
}
