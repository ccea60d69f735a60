package unified.vpn.sdk;

interface IRemoteTrafficListener {
    void onTrafficUpdate(long bytesTx, long bytesRx);
}
