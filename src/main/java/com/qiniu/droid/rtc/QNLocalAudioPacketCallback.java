package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

public interface QNLocalAudioPacketCallback {
    void onAudioPacket(ByteBuffer packet, int size);
}
