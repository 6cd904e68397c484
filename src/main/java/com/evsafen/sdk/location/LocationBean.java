package com.evsafen.sdk.location;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.sdk.annotation.Generated;
import com.evsafen.sdk.utils.JsonMapperHolder;

import org.json.JSONException;
import org.json.JSONObject;

@Generated
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocationBean {
    public int value;
    public String key = "bilgo_info";
    public String type;
    public String reason;
    public String extra;


    public LocationBean(String type) {
        this.type = type;
        this.reason = "";
        this.extra = "";
    }

    @Override
    public String toString() {
        ObjectMapper mapper = JsonMapperHolder.getMapper();
        String json = "";
        try {
            json = mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return json;
    }

    public JSONObject toJsonObject() {
        JSONObject json;
        try {
            json = new JSONObject(toString());
        } catch (JSONException e) {
            e.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }
}
