/*
 * Answers OkHttp requests from ResWizard when it holds a resource for the request's full URL
 * string, and otherwise passes the request on unchanged. A hit produces a synthetic 200 OK
 * HTTP/1.1 response and never contacts the network. Its application/octet-stream body has an
 * unknown length (-1) and streams from the returned InputStream, so closing the body closes that
 * stream.
 */
package com.obdetro.reswizard.interceptor;

import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.sdk.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Okio;

public class ResWizardInterceptor implements Interceptor {
    public static final String TAG = "ResWizardInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Response response;

        InputStream is = ResWizard.getInstance().openResource(request.url().toString());
        if (is != null) {

            ResponseBody responseBody = ResponseBody.create(MediaType.parse("application/octet-stream"), -1,
                    Okio.buffer(Okio.source(is)));

            response = new Response.Builder()
                    .code(200)
                    .message("OK")
                    .protocol(Protocol.HTTP_1_1)
                    .body(responseBody)
                    .request(request)
                    .build();
            Logger.error("QP>" + TAG, "Okhttp getResource resource from reswizard: " + request.url());
        } else {
            response = chain.proceed(request);
        }

        return response;
    }
}
