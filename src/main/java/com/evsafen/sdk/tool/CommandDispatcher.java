package com.evsafen.sdk.tool;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Routes commands sent by a remote tool (RemoteCommandReceiver) to the listener, for the commands
 * added as supported.
 */
public class CommandDispatcher {

    private static final CommandDispatcher INSTANCE = new CommandDispatcher();

    private final Set<String> commands = Collections.synchronizedSet(new HashSet<String>());

    public volatile CommandListener listener;

    public interface CommandListener {
        void onCommand(String command, String clientId, String args);
    }

    public static CommandDispatcher getInstance() {
        return INSTANCE;
    }

    public void addSupportedCommand(String command) {
        commands.add(command);
    }

    public boolean isSupportedCommand(String command) {
        return command != null && commands.contains(command);
    }
}
