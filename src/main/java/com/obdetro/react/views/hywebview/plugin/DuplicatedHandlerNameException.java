package com.obdetro.react.views.hywebview.plugin;

/**
 * A handler name was registered twice on one view.
 */
public class DuplicatedHandlerNameException extends Exception {

    public DuplicatedHandlerNameException(String handlerName) {
        super("Handler already registered: " + handlerName);
    }
}
