// Stand-in for the booking-server client library's practice-configuration answer (com.evvelin.remoting.callback.GetPracticeConfigCallbackResponse).
package com.evvelin.remoting.callback;

import com.evvelin.remoting.request.PracticeConfigDTO;
import java.io.Serializable;

public class GetPracticeConfigCallbackResponse implements Serializable {

    private PracticeConfigDTO practiceConfig;

    public PracticeConfigDTO getPracticeConfig() { return practiceConfig; }
    public void setPracticeConfig(PracticeConfigDTO practiceConfig) { this.practiceConfig = practiceConfig; }
}
