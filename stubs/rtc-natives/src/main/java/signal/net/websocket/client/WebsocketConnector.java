// Stand-in for the WebSocket connector library whose result type the QoS report reads (not served): the result's fields only.
package signal.net.websocket.client;

public class WebsocketConnector {
    public static class ConnectResult {
        public long happyDnsResolveTime;
        public boolean happyDnsTakeEffect;
        public long socketConnectTime;
        public boolean socketConnectSuccess;
        public String socketNodeInfo;
    }
}
