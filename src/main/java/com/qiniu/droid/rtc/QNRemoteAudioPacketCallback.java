package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

public interface QNRemoteAudioPacketCallback {
    void onAudioPacket(ByteBuffer packet, int size);
}
