/*
 * Returns the message carried in an EchoCallbackRequest unchanged. getHandlerId reports the simple
 * name of that request class.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.EchoCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.service.RemotingService;

import org.apache.log4j.Logger;

public class EchoCallbackRequestHandler  implements PluginRequestHandler {
    private final Logger logger = Logger.getLogger(EchoCallbackRequestHandler.class);

    @Override
    public String getHandlerId() {
        return EchoCallbackRequest.class.getSimpleName();
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys,RemotingService remotingService,String apiKey) throws CallbackHandlerException {
        try {         
            // A request of any other type fails this cast, and the failure is logged and rethrown
            // as a CallbackHandlerException with code 1.
            EchoCallbackRequest echoRequest = (EchoCallbackRequest)request;
           return  echoRequest.getMessage();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new CallbackHandlerException(ex.getMessage(), 1);
        }
    }
}
