package unified.vpn.sdk;

interface IRemoteVpnDataCallback {
    void onVpnCall(in Bundle argument);
}
