/*
 * Callback handler contract: getHandlerId names the request type served, and handle turns that
 * request into a response object.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.service.RemotingService;

public interface PluginRequestHandler {
    String getHandlerId();

    Object handle(Object request, PMSSystem pmsSys,RemotingService remotingService,String apiKey) throws CallbackHandlerException;
}
