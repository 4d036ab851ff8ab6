/*
 * Sends one byte message to a relay server over TCP and passes the single reply to a listener. The
 * constructor stores the listener and outgoing bytes, and run connects, writes them through
 * sendMessage, reads once into a new SwitchResponseMessage and calls the listener. run blocks its
 * caller until the reply arrives or a timeout hits, and every failure is logged and rethrown.
 */
package spel.as.smart4house;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPClient {
    private byte[] messageOut;
    /**
     * Host and port come from JVM system properties, and fall back to the defaults when a property
     * is unset.
     */
    private static final String SERVERIP = System.getProperty("relay.host", "cloud.device-hub.example");
    private static final int SERVERPORT = Integer.getInteger("relay.port", 1235);
    private OnMessageReceived mMessageListener = null;
    private boolean mRun = false;
    /**
     * Timeouts are in milliseconds; the first bounds the connect, the second the blocking read of
     * the reply.
     */
    private static final int CONNECTION_TIMEOUT = 6000;
    private static final int RECEIVE_TIMEOUT = 10000;

    DataOutputStream dOut;
    BufferedReader in;
    SwitchResponseMessage ServerMessage;

    public TCPClient(OnMessageReceived listener, byte[] mess) {
        mMessageListener = listener;
        messageOut=mess;
    }

    public void sendMessage(byte[] message){
        // Before run opens the stream, dOut is null and nothing is written; a write failure is
        // printed rather than thrown.
        if (dOut != null) {
            try {
                dOut.write(message);
                } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopClient(){
        mRun = false;
    }

    public void run() throws Exception{
            mRun = true;
            try {
                InetAddress serverAddr = InetAddress.getByName(SERVERIP);
                Log.e("TCP Client", "C: Connecting...");
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(serverAddr, SERVERPORT), CONNECTION_TIMEOUT);

                    try {
                        dOut = new DataOutputStream(socket.getOutputStream());
                        sendMessage(messageOut);
                        Log.e("TCP Client", "C: Sent.");
                        Log.e("TCP Client","C: Done.");
                        DataInputStream dIn = new DataInputStream(socket.getInputStream());
                        ServerMessage = new SwitchResponseMessage();
                        // The timeout is set before the read, so a silent server raises
                        // SocketTimeoutException after ten seconds.
                        socket.setSoTimeout(RECEIVE_TIMEOUT);
                        dIn.read(ServerMessage.getMessage());

                        Log.e("RESPONSE FROM SERVER", "S: Received Message: '"+ServerMessage.getString()+"'");

                        mMessageListener.messageReceived(ServerMessage);
                    } catch (Exception e) {
                        Log.e("TCP", "S: Error " + e.toString(), e);
                        // After logging here, the outer handler logs the same exception again
                        // before passing it on.
                        throw (e);
                    }finally {
                        // The socket is closed whether the reply arrived or an exception was
                        // thrown.
                        socket.close();
                    }

            } catch (Exception e) {
              Log.e("TCP", "C: Error " + e.toString(), e);
                throw (e);
            }
    }

    public interface OnMessageReceived {
        public void messageReceived(SwitchResponseMessage message);
    }
}
