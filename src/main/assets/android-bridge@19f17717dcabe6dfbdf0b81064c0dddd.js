/* Bridge between the page and the app's hybrid WebView. Native code calls
   WebViewJavascriptBridge._android2js(json); the page's messages go out through
   _js2android(json): the app's Java object, or prompt(json, '__bridge__') without it. */
(function () {
    var bridge = window.WebViewJavascriptBridge;
    if (bridge && bridge._android2js) {
        return;
    }
    var javaBridge = bridge;
    var handlers = {};
    var callbacks = {};
    var uid = 1;

    function _js2android(json) {
        if (javaBridge && javaBridge._js2android) {
            javaBridge._js2android(json);
        } else {
            prompt(json, '__bridge__');
        }
    }

    function send(message) {
        _js2android(JSON.stringify(message));
    }

    function _android2js(json) {
        var message = typeof json === 'string' ? JSON.parse(json) : json;
        if (message.responseId) {
            var callback = callbacks[message.responseId];
            delete callbacks[message.responseId];
            if (callback) {
                callback(message.responseData);
            }
            return;
        }
        var handler = handlers[message.handlerName];
        if (!handler) {
            return;
        }
        handler(message.data, function (responseData) {
            if (message.callbackId) {
                send({responseId: message.callbackId, responseData: responseData});
            }
        });
    }

    window.WebViewJavascriptBridge = {
        registerHandler: function (handlerName, handler) {
            handlers[handlerName] = handler;
        },
        callHandler: function (handlerName, data, callback) {
            var message = {handlerName: handlerName, data: data};
            if (callback) {
                message.callbackId = 'js_' + (uid++) + '_' + new Date().getTime();
                callbacks[message.callbackId] = callback;
            }
            send(message);
        },
        _android2js: _android2js,
        _js2android: _js2android
    };
    var event = document.createEvent('Events');
    event.initEvent('WebViewJavascriptBridgeReady');
    event.bridge = window.WebViewJavascriptBridge;
    document.dispatchEvent(event);
})()
