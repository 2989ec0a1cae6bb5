// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public String rid;
        public boolean active = true;
        public Integer maxBitrateBps;
        public Integer minBitrateBps;
        public Double scaleResolutionDownBy;
        public String sei_content;
        public int sei_times;
        public Long ssrc;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }
    }

    public final List<Encoding> encodings = new ArrayList<>();
}
