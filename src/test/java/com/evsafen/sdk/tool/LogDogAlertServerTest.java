/*
 * Posts one mail, one SMS and two BTalk alerts through LogDogLogger to a local BackendServer. It
 * then checks the JSON body each endpoint received. Alerts are sent in the background, so the test
 * waits until four have arrived and keys them by the last segment of their path. That leaves the
 * order of arrival out of the check.
 */
package com.evsafen.sdk.tool;

import static com.evsafen.sdk.ServerTestSupport.until;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.ServerTestSupport;
import com.evsafen.sdk.utils.DeviceIdProvider;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;
import stubs.backend.Received;

@RunWith(RobolectricTestRunner.class)
public class LogDogAlertServerTest {

    @Test
    public void mailSmsAndBTalkAlertsPostWhatLogDogLoggerBuilds() throws Exception {
        Application app = SdkTestSupport.appWithUeLog();
        // The environment is set up before any alert is sent.
        GlobalEnvInitHelper.initEnvironment(app);
        try (BackendServer server = ServerTestSupport.serve(BackendServer.DEFAULT_DATA)) {
            // The recipient array is joined with commas into a single "to" field.
            LogDogLogger.sendMail("pos", "disk", new String[]{"a@shop.example", "b@shop.example"});
            LogDogLogger.sendAlarmSms("pos", "disk full");
            // The boolean picks the endpoint: true posts to sendBTalkGroup and false to
            // sendBTalkP2P, which is why both calls produce separate entries in the map.
            LogDogLogger.sendBTalk("pos", "to the group", true, new String[]{"g1"});
            LogDogLogger.sendBTalk("pos", "to people", false, new String[]{"u1", "u2"});
            until(() -> server.alerts().size() == 4);

            Map<String, JsonNode> sent = new HashMap<>();
            for (Received alert : server.alerts()) {
                // The last path segment names the endpoint, e.g. sendMail.
                sent.put(alert.url.pathSegments().get(alert.url.pathSize() - 1), alert.json);
            }
            assertEquals("disk", sent.get("sendMail").path("subject").asText());
            assertEquals("a@shop.example,b@shop.example", sent.get("sendMail").path("to").asText());
            JsonNode sms = sent.get("sendSMS");
            // The SMS content puts a fixed prefix before the tag and the message.
            assertEquals("LodDog报警: TAG: pos msg: disk full", sms.path("content").asText());
            // The SMS carries the device id from DeviceIdProvider as udid, along with a pid and a
            // vid.
            assertEquals(DeviceIdProvider.getDeviceId(), sms.path("udid").asText());
            assertEquals("80110", sms.path("pid").asText());
            assertEquals("8010003", sms.path("vid").asText());
            // The group subject starts with an environment label and a "udid=" part, which is
            // empty here.
            assertEquals("[线上环境]-udid= to the group", sent.get("sendBTalkGroup").path("subject").asText());
            assertEquals("[\"g1\"]", sent.get("sendBTalkGroup").path("recipients").toString());
            assertEquals("[\"u1\",\"u2\"]", sent.get("sendBTalkP2P").path("recipients").toString());
        }
    }
}
