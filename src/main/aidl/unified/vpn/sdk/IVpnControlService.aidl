package unified.vpn.sdk;

import unified.vpn.sdk.AppPolicy;
import unified.vpn.sdk.ConnectionStatus;
import unified.vpn.sdk.IRemoteCompletableCallback;
import unified.vpn.sdk.IRemoteTrafficListener;
import unified.vpn.sdk.IRemoteVpnDataCallback;
import unified.vpn.sdk.IRemoteVpnStateListener;
import unified.vpn.sdk.TrafficStats;
import unified.vpn.sdk.VpnServiceCredentials;
import unified.vpn.sdk.VpnState;

interface IVpnControlService {
    VpnState getState();
    void start(String virtualLocation, String reason, in AppPolicy appPolicy, in Bundle extra, IRemoteCompletableCallback callback);
    void restart(String virtualLocation, String reason, in AppPolicy appPolicy, in Bundle extra, IRemoteCompletableCallback callback);
    void stop(String reason, IRemoteCompletableCallback callback);
    void updateConfig(String virtualLocation, String reason, in Bundle extra, IRemoteCompletableCallback callback);
    void requestVpnPermission(IRemoteCompletableCallback callback);
    ConnectionStatus getConnectionStatus();
    long getStartVpnTimestamp();
    TrafficStats getTrafficStats();
    void listenVpnState(IRemoteVpnStateListener listener);
    void removeVpnStateListener(IRemoteVpnStateListener listener);
    void listenTraffic(IRemoteTrafficListener listener);
    void removeTrafficListener(IRemoteTrafficListener listener);
    void listenVpnCallback(IRemoteVpnDataCallback callback);
    void removeVpnCallback(IRemoteVpnDataCallback callback);
    int getScannedConnectionsCount(String fileName);
    void resetScannedConnectionsCount();
    int getSessionScannedConnectionsCount();
    String getLogDump();
    VpnServiceCredentials getLastStartCredentials();
    void callVoidOperation(int operation, in Bundle options);
    Bundle callBundleOperation(int operation, in Bundle options);
    void startPerformanceTest(String ip, String config);
    void abortPerformanceTest();
    void crashVpn();
    boolean bypassSocket(in ParcelFileDescriptor fd);
    void performReconnection();
}
